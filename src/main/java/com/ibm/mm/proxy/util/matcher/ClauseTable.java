/*
 * Holds objects looked up by their hash code with the sign bit cleared, in a mode fixed at
 * construction. In scalable mode they go in a Hashtable. Otherwise they go in a three-dimensional
 * array where hash h sits at [h%X][h%Y][h%Z]. An array-mode add into a free cell is stored
 * directly; otherwise all objects are collected and sync searches for dimensions that give each
 * one its own cell. The String-keyed methods act only in scalable mode, and main times adds and
 * lookups of keys read from a file.
 */
package com.ibm.mm.proxy.util.matcher;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ClauseTable {

	/**
	 * The current array dimensions. They stay 1 until the first sync sets them, and every
	 * array-mode index is taken modulo them.
	 */
	private int X = 1;
	private int Y = 1;
	private int Z = 1;
	private Object array[][][] = null;
	/**
	 * These bound sync's search: every dimension it picks stays below them, and sync fails when no
	 * fitting dimensions exist below them.
	 */
	int Y_MAX = 200;
	int X_MAX = 200;
	int Z_MAX = 200;
	private boolean scalable=false;
	/**
	 * Created only in scalable mode. The Object methods use Integer hash keys and the String
	 * methods use String keys, so neither finds the other's entries.
	 */
	private Map hashTable;
	/**
	 * add and remove hold the write lock while get and getList take the read lock, which a
	 * write-lock holder is allowed to acquire.
	 */
	private ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock(true);

	/**
	 * In array mode the array stays null until the first add, so get returns null and getList
	 * returns an empty list before then.
	 */
	public ClauseTable() {
		super();
	}

	public ClauseTable(boolean isScalable) {
		super();
		scalable=isScalable;
		if(scalable)
			hashTable=new Hashtable();
	}

	public Object get(int hash) {
		if(scalable)
			return hashTable.get(new Integer(hash));
		try {
			Object obj=null;
			try {
				readWriteLock.readLock().lock();
				// Any exception here, such as from a null array or from a negative hash giving a
				// negative index, is caught below and yields null.
				obj = this.array[hash%X][hash%Y][hash%Z];
			} finally {
				readWriteLock.readLock().unlock();
			}
			if (obj == null) {
				return null;
			} else {
				// A different object that lands in the same cell is rejected by comparing its hash
				// code, without the sign bit as the hash given.
				if ((obj.hashCode() & 0x7fffffff) == hash) {
					return obj;
				} else {
					return null;
				}
			}
		} catch (Exception e) {
			return null;
		}
	}

	public Object get(Object obj) {
		if(scalable)
			return hashTable.get(new Integer(obj.hashCode() & 0x7fffffff));
		return get(obj.hashCode() & 0x7fffffff);
	}

	public void remove(Object objToRemove)
	{
		if(scalable)
			hashTable.remove(new Integer(objToRemove.hashCode() & 0x7fffffff));
		else
			try {
				readWriteLock.writeLock().lock();
				ArrayList removeList = getList();
				// Removal matches by equals, and the rest of the objects are rebuilt into new
				// dimensions even when nothing was removed.
				removeList.remove(objToRemove);
				sync(removeList);
			} finally {
				readWriteLock.writeLock().unlock();
			}
	}

	public Object get(String urlToSearch) {
		if(scalable)
			return hashTable.get(urlToSearch);
		else
			return null;
	}

	public void remove(String urlToRemove) {
		if(scalable)
			hashTable.remove(urlToRemove);
	}

	public void add(String url, Object obj) {
		if(scalable)
			hashTable.put(url, obj);
	}

	public ArrayList getList() {
		if(scalable)
			return new ArrayList(hashTable.values());
		ArrayList returnList = new ArrayList();
		if (this.array == null) {
			return returnList;
		}
		try {
			readWriteLock.readLock().lock();
			for (int i = 0; i < X; i++) {
				for (int j = 0; j < Y; j++) {
					for (int k = 0; k < Z; k++) {
						if (this.array[i][j][k] != null) {
							returnList.add(this.array[i][j][k]);
						}
					}
				}
			}
		} finally {
			readWriteLock.readLock().unlock();
		}
		return returnList;
	}

	/**
	 * In array mode this scans all X*Y*Z cells.
	 */
	public int size() {
		if(scalable)
			return hashTable.size();
		else
			return getList().size();
	}
	
	/**
	 * Runs with the write lock held. It refuses an occupied cell even when that cell holds the
	 * same object, and returns false on a null array or any exception, which leaves the rebuild to
	 * add.
	 */
	private boolean tryWithoutCollisions(Object obj) {
		try {
			int hash = (obj.hashCode() & 0x7fffffff);
			if (this.array == null) {
				return false;
			}
			if (this.array[hash % X][hash % Y][hash % Z] != null) {
				return false;
			} else {
				this.array[hash % X][hash % Y][hash % Z] = obj;
				return true;
			}
		} catch (Exception e) {
			return false;
		}
	}

	public Object add(Object obj) {
		// Scalable mode returns the previous value for that hash key, possibly null, while array
		// mode returns obj.
		if(scalable)
			return hashTable.put(new Integer(obj.hashCode() & 0x7fffffff), obj);
		try {
			readWriteLock.writeLock().lock();
			if(tryWithoutCollisions(obj))
				return obj;
			// On the first add the array is null, so this list is empty, get finds nothing and
			// sync runs with one element.
			ArrayList expanded = getList();
			// an object of the same hash is replaced, as in scalable mode, since two never fit one cell
			expanded.remove(get(obj.hashCode() & 0x7fffffff));
			expanded.add(obj);
			sync(expanded);
		} finally {
			readWriteLock.writeLock().unlock();
		}
		return obj;
	}

	/**
	 * Searches for pairwise distinct dimensions that place every element
	 * of the list in its own cell, and rebuilds the array with them.
	 */
	private void sync(ArrayList expanded) {
		int x = 0;
		int y = 0;
		int z = 0;
		int len = expanded.size();
		boolean found = false;
		Object tarray[][][] = null;
		// With one element the first fit is x=1, y=2, z=3, because equal dimensions are skipped.
		// The values len/3, len/6 and len/9 only set where each bound starts.
		for (int Xl = len / 3; Xl < X_MAX && found==false; Xl++) {
			for (int Yl = len / 6; Yl < Y_MAX && found==false; Yl++) {
				for (int Zl = len / 9; Zl < Z_MAX && found==false; Zl++) {
					for(x=1; x < Xl && found==false; x++)
					{
						for(y=1; y < Yl && found==false; y++)
						{
							if(x==y)
								continue;
							for(z=1; z < Zl && found==false; z++)
							{
								if(z==y||z==x)
									continue;
								tarray = new Object[x][y][z];
								found = true;
								for (int j = 0; j < len; j++) {
									// the cell get and tryWithoutCollisions look in: the hash without its sign bit
									int hash = expanded.get(j).hashCode() & 0x7fffffff;
									int x_val = hash % x;
									int y_val = hash % y;
									int z_val = hash % z;
									// Equal hash codes always collide; add keeps one object a hash.
									if (tarray[x_val][y_val][z_val] != null) {
										found = false;
										break;
									}
									tarray[x_val][y_val][z_val] = expanded.get(j);
								}
							}
						}
					}
				}
			}
		}
		// When no dimensions below the maximums separate every hash, the old array and dimensions
		// are kept.
		if (found == false) {
			throw new RuntimeException("FAILURE!!!!!!!!!!!!!!!!! couldn't add items");
		}
		this.array = tarray;
		// the loop counters were incremented once more after the match
		this.X = x-1;
		this.Y = y-1;
		this.Z = z-1;
	}

	public void print() {
		for (int i = 0; i < X; i++) {
			for (int j = 0; j < Y; j++) {
				for (int k = 0; k < Z; k++) {
					System.out.print(array[i][j][k]);
				}
			}
			System.out.println("");
		}
	}

	public static void main(String[] args) {
		try {
			HashMap urlList = new HashMap();
			Hashtable urlMap = new Hashtable();
			ClauseTable sst = new ClauseTable();
			// Each nonblank line needs at least two tokens. Only the first token, the key, is
			// added, and a shorter line ends the run through the catch.
			BufferedReader br = new BufferedReader(new FileReader("m1.txt"));
			String str = br.readLine();
			while (str != null) {
				if (str.equals("")) {
					str = br.readLine();
					continue;
				}
				StringTokenizer st = new StringTokenizer(str);
				urlList.put(st.nextToken(), st.nextToken());
				str = br.readLine();
			}
			br.close();

			Object obj[] = urlList.keySet().toArray();
			long start = System.currentTimeMillis();
			for (int i = 0; i < (obj.length-30); i++) {
				sst.add(obj[i]);
			}
			long end = System.currentTimeMillis();
			for (int i = (obj.length-30); i < obj.length; i++) {
				sst.add(obj[i]);
			}

			System.out.println(sst.get((Object) "/rdfweb.example/people/sampleuser/rdfweb/sampleuser-biblio.rdf"));
			
			long matchStart = System.currentTimeMillis();
			int max=40;
			for (int i = 0; i <max; i++) {
				sst.get((Object) "/rdfweb.example/people/sampleuser/rdfweb/sampleuser-biblio.rdf");
			}
			long matchEnd = System.currentTimeMillis();
			System.out.println("Average put time = " + ((double)(end - start))/(double)206);
			System.out.println("Average match time = " + ((double)(matchEnd - matchStart))/max);
			System.out.println("Size = "+sst.size());
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
