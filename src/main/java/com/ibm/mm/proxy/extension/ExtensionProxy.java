package com.ibm.mm.proxy.extension;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;

/**
 * Creates, stores and gets extensions, which implement the interface of the
 * generic type used in the parameterized type. The object will be created using the classes bound by the
 * {@link org.eclipse.core.runtime.IConfigurationElement}.<br><br>
 * The instance of the extension will be referenced by a {@link java.lang.ref.WeakReference} and will be
 * created lazy when {@link #getExtension()} is called. The number of extensions retrieved by
 * {@link #getExtension()} is not limited. Every client is responsible for finishing up work with the
 * extension, e.g. closing opened streams or flusing a buffer.<br><br>
 * 
 * <strong>There is no guarantee that after a call of {@link #getExtension()} the result will be the
 * same as the result of the last call.</strong>
 * 
 */
public class ExtensionProxy<T> {

	/** Copyright statement */
	protected final static String COPYRIGHT = "Licensed Materials - Property of Example Corp. - All Rights reserved.";

	private static final String LOG_CLASS = ExtensionProxy.class.getName();

	private static final Level LOG_LEVEL = Level.FINER;

	private static final Logger LOGGER = Logger.getLogger(LOG_CLASS);

	private final String attribute;

	private final IConfigurationElement ce;

	/**
	 * Null until an instance is created. It is a WeakReference so the extension can be reclaimed
	 * once no caller holds it, after which getExtension creates a new one.
	 */
	private Reference<T> ref;

	/**
	 * Constructs a new <code>ExtensionProxy</code> object.
	 * 
	 * @param attributeName
	 *            the name of the attribute to be checked for an executable
	 *            extension. This attribute must be a part of
	 *            <code>ce</code>. It must not be <code>null</code>.
	 * @param ce
	 *            the configuration element used for the creation of the
	 *            extension. It should point to a Java class implementing the
	 *            given interface (T) in order to be able to return an object,
	 *            else an
	 *            {@link org.eclipse.core.runtime.CoreException} will be thrown
	 *            when calling {@link #getExtension()}. It must not be
	 *            <code>null</code>.
	 */
	public ExtensionProxy(String attributeName, IConfigurationElement ce) {
		super();
		// Checked only when assertions are enabled. Otherwise a null argument is stored and fails
		// later.
		assert(attributeName != null);
		assert(ce != null);
		this.ce = ce;
		this.attribute = attributeName;
	}

	/**
	 * Creates an instance of the extension used by this extension proxy.
	 * 
	 * @return the created instance of extension or <code>null</code> if the
	 *         extension could not be successfully created
	 * @throws CoreException
	 *             raised when the creation of the configuration element failed.
	 */
	private final T createExtension() throws CoreException {
		assert(ce != null);

		T result = null;

		boolean isLoggable = LOGGER.isLoggable(LOG_LEVEL);

		if (isLoggable){
			LOGGER.entering(LOG_CLASS, "createExtension()", new Object[]{attribute, ce});
		}
		// An invalid element yields null rather than an exception.
		if (ce.isValid()) {
			@SuppressWarnings("unchecked")
			T extension = (T) ce.createExecutableExtension(attribute);

			if (extension != null) {
				if (isLoggable) {
					LOGGER.log(LOG_LEVEL, "Constructed object of type [{0}].", extension.getClass());
				}

				result = extension;
			} else {
				if (isLoggable) {
					LOGGER.log(LOG_LEVEL, "The object could not be created by the configuration element [{0}].", ce);
				}
			}
		} else {
			if (isLoggable) {
				LOGGER.log(LOG_LEVEL, "The configuration element [{0}] is invalid.", ce);
			}
		}

		if (isLoggable){
			LOGGER.exiting(LOG_CLASS, "createExtension()", result != null ? result.getClass() : null);
		}
		return result;
	}

	/**
	 * Creates a <code>Reference</code> object for the given extension instance.
	 * 
	 * @param extension
	 *            the extension instance. It must not be <code>null</code>.
	 * @return a <code>Reference</code> to the extension
	 */
	private final Reference<T> createReference(T extension) {
		return new WeakReference<T>(extension);
	}

	/**
	 * Returns the configuration element used for creating the extension.
	 * 
	 * @return the configuration element.
	 */
	public IConfigurationElement getConfigurationElement() {
		return ce;
	}

	/**
	 * Returns an instance of the extension implementing the given interface. If the extension has
     * been already used by having created some extensions before, the <code>ExtensionProxy</code>
     * object tries to return the already created instance. Otherwise, the extension will be created.
     * If the <code>ExtensionProxy</code> object is unable to create an instance, <code>null</code>
     * will be returned.
     * 
	 * @return an instance of the extension. This instance might be the one created the last time
	 *         or a new instance. <code>null</code> will be returned if the extension could not be
	 *         successfully created.
	 * @throws CoreException
	 *             raised when the creation of the configuration element failed.
	 */
	public T getExtension() throws CoreException {
		T result = null;

		// Nothing here is synchronized. Concurrent first calls may each create an instance, and
		// the last one to assign ref is kept.
		if (ref == null) {
			// no extension has been created previously
			result = createExtension();

			if (result != null) {
				ref = createReference(result);
			}
		} else {
			// Keep a strong local copy before testing it. A second get() could return null if
			// collection runs in between.
			T tmp = ref.get();

			if (tmp != null) {
				// a reference to an extension instance has been created before
				result = tmp;
			} else {
				// there has been an extension instance but it is not referenced
				// by this proxy anymore
				result = createExtension();

				if (result != null) {
					ref = createReference(result);
				} else {
					// there was a reference but the extension could not be
					// created anymore
					ref = null;
				}
			}
		}
		return result;
	}
}
