package com.ibm.mm.proxy.rules;

import java.io.IOException;
import java.net.InetAddress;
import java.util.regex.Pattern;

/**
 * The IPRule class is used to deal with IP-Addresses together with a subnetwork-mask. 
 * You can either specify a subnetwork-mask like (123.123.123.123/255.255.0.0) or use
 * the asterisk (123.*.*.*).
 * <p/>
 * If you specify one rule without a subnetmask, 255.255.255.255 is set as mask by default. 
 *
 */
public class IPRule {
    
    public static enum Mode { allow, deny }
    
    /**
     * This checks four dotted decimal octets, each from 0 to 255. It is used with matches(), so
     * the whole string must fit.
     */
    private static final String ipRegexString = "\\b(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\b";
    private static final Pattern ipPattern = Pattern.compile(ipRegexString);
    
    /**
     * As a byte, 255 is -1, which has all eight bits set and works as a full mask octet.
     */
    private static final byte ip255 = (byte) 255;

    // member vars
    private InetAddress ipAddress;
    private InetAddress subnetMask;
    private Mode mode;
    
    /**
     * Creates a new rule.
     * 
     * @param rule the rule; without "/" or "*" it matches exactly one IP
     * @param mode the mode (allow or deny)
     * @throws IOException
     */
    public IPRule(String rule, Mode mode) throws IOException {
        this.mode = mode;
        parseRule(rule);
    }

    /**
     * Parses the Rule String.
     * 
     * @param rule
     * @throws IOException
     */
    private void parseRule (String rule) throws IOException {
        
        // if the String includes a '/' -> its a subnetmask rule
        // if the String includes a '*' -> its a filemask rule
        // if the String includes not either a '/' nor a '*' it covers a complete IP
        if(rule.indexOf("/") > -1) {
            parseSubnetRule(rule);
        
        } else if (rule.indexOf("*") > -1) {
            parseStarRule(rule);
            
        } else {
            // Without '/' or '*', the rule may be a hostname, which getByName resolves. The
            // all-ones mask makes this an exact single-address match.
            ipAddress = InetAddress.getByName(rule);
            subnetMask = InetAddress.getByAddress(new byte[] {ip255, ip255, ip255, ip255});
        }
    }
    
    /**
     * Parses a subnetwork rule.
     * <p/>
     * This is the standard rule. Standard just because it is standard ;) and widely used.
     * <p/>
     * The Idea is that the IP-Address (xxx.xxx.xxx.xxx) get anded with the 
     * subnetmask (00110010...) and compared against the rule.
     * 
     * @throws IOException 
     * 
     */
    private void parseSubnetRule(String rule) throws IOException {
        String mask = "";
        String ip = "";
        // A rule such as "a/b/c", or one with nothing after the '/', does not split into exactly
        // two parts and is rejected.
        String[] ipPart = rule.split("\\/");
        
        if(ipPart.length != 2) {
            throw new IOException("The specified IP-Address is not valid!");
        }
        
        // check the IP via regex
        if(ipPattern.matcher(ipPart[0]).matches()) {
            ip = ipPart[0];
        } else {
            throw new IOException("The specified IP-Address is not valid!");
        } 
        
        // check if the subnet is declared as bit count or octet
        if(ipPart[1].length() <= 2) {
            try {
                byte bitCount = Byte.parseByte(ipPart[1]);
                int index;
                
                // This also rejects "-1", which Byte.parseByte accepts.
                if(bitCount < 0 || bitCount > 32) {
                    throw new IOException("The specified subnet-mask is not valid!");
                }
                
                // get the number of 8-BIt parts within the bit count
                byte[] maskBytes = new byte[4];
                // Fill whole octets first. For /20, 20 / 8 = 2 gives 255.255.
                for(index = 0; index < (byte) (bitCount / 8) ; index++) {
                    maskBytes[index] = ip255;
                }
                
                // and add the rest
                for(int i = 1; i <= (bitCount % 8); i++) {
                    // Then set the leftover high bits. For /20, the remaining 4 bits are
                    // 128+64+32+16 = 240, giving 255.255.240.0. For /32 the remainder is 0, so
                    // index 4 is never written.
                    maskBytes[index] += (byte)Math.pow(2, (8-i));
                }
    
                // The mask is turned into dotted text here and parsed back into an InetAddress
                // below.
                mask = InetAddress.getByAddress(maskBytes).getHostAddress();
                
                
            } catch (NumberFormatException e) {
                throw new IOException("The specified subnet-mask is not valid!");
            }
        } else if (ipPattern.matcher(ipPart[1]).matches()) {
            mask = ipPart[1];
        } else {
            throw new IOException("The specified subnet-mask is not valid!");
        }
        
        // creating the inetAddresses
        ipAddress = InetAddress.getByName(ip);
        subnetMask = InetAddress.getByName(mask);
    }
    
    /**
     * Parses a filemask rule.
     * <p/>
     * The idea is, that each octet within the IP-Adress is either checked or ignored (*). 
     * 
     * @param rule
     * @throws IOException
     */
    private void parseStarRule(String rule) throws IOException {
        int index;
        String[] ipParts = rule.split("\\.");
        byte[] ipAddressBytes = new byte[4];
        byte[] subnetMaskBytes = new byte[4];
        
        // test if the rule consists of four octets
        if(ipParts.length != 4) {
            throw new IOException("The specified IP-Address is not valid!");
        }
        
        try {
            for (index = 0; index < ipParts.length; index++) {
                // A wildcard may appear in any position, so a rule like "10.*.5.*" gives mask
                // 255.0.255.0.
                if(ipParts[index].equals("*")) {
                    ipAddressBytes[index] = 0;
                    subnetMaskBytes[index] = 0;
                } else {
                    // Partial wildcards such as "1*" fail to parse and are reported as an invalid
                    // address.
                    int value = Integer.parseInt(ipParts[index]);
                    if(value < 0 || value > 255) {
                        throw new IOException("The specified IP-Address is not valid!");
                    }
                    ipAddressBytes[index] = (byte) value;
                    subnetMaskBytes[index] = ip255;
                }
            }
        } catch (NumberFormatException e) {
            throw new IOException("The specified IP-Address is not valid!");
        }
        
        // now we can create both values
        ipAddress = InetAddress.getByAddress(ipAddressBytes);
        subnetMask = InetAddress.getByAddress(subnetMaskBytes);
    }
    
    /**
     * Checks whether the given host matches this rule.
     * 
     * @param host
     * @return matches
     * @throws IOException
     */
    public boolean matches(String host) throws IOException {
        // A host that is not an address literal is resolved by name here.
        InetAddress compareAgainst = InetAddress.getByName(host);
        
        // check for IPv4 or IPv6 
        if(!ipAddress.getClass().getName().equals(
                compareAgainst.getClass().getName())) {
            throw new IOException("The specified IP Address is not matchable against the specified IP Address");
        }
        
        boolean matches = true;
        byte[] networkIP = new byte[ipAddress.getAddress().length];
        byte[] IPAddressBytes = compareAgainst.getAddress();
        byte[] subnetmaskBytes = subnetMask.getAddress();
        byte[] networkIPBytes = ipAddress.getAddress();
        
        // looping each element within the array
        for (int i = 0; i < networkIP.length; i++) {
            networkIP[i] = (byte) (IPAddressBytes[i] & subnetmaskBytes[i]);
            // the rule's address is masked too, so host bits set in it (10.1.2.3/24) do not count
            matches = ((byte) (networkIPBytes[i] & subnetmaskBytes[i]) == networkIP[i]);
            if(!matches) break;
        }

        
        return matches;
    }
    
    public String toString() {
        return ipAddress.getHostAddress() 
            + "/" + subnetMask.getHostAddress()
            + " [" + this.mode + "]";
    }
    
    // some getters
    public String getIpAddress() {
        return ipAddress.getHostAddress();
    }
    
    public String getSubnetMask() {
        return subnetMask.getHostAddress();
    }
    
    public Mode getMode() {
        return mode;
    }

}
