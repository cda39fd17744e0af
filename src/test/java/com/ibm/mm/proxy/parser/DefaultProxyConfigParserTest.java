/*
 * Feeds proxy-config XML to parsers from DefaultProxyConfigParserFactory and checks the
 * configuration they build. Each mapping is keyed by context path and holds its metadata, policies
 * and IP filter, and a root mapping takes the policies and metadata outside any mapping. parse
 * wraps rule fragments in a proxy-rules root element in the config namespace.
 * assertNoConfiguration expects a rejected document to raise TransformerException and leave
 * getConfig null.
 */
package com.ibm.mm.proxy.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.mashups.proxy.configuration.AjaxProxyConfiguration;
import com.ibm.mashups.proxy.configuration.Mapping;
import com.ibm.mashups.proxy.configuration.Policy;
import com.ibm.mashups.proxy.configuration.ProxyConfigParser;
import com.ibm.mashups.proxy.configuration.ProxyConfigParserFactory;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.Arrays;

import javax.xml.XMLConstants;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

import org.junit.Test;

/** A proxy-config.xml read into the configuration, through the parser's chain of handlers. */
public class DefaultProxyConfigParserTest {

    /**
     * Each call takes a fresh parser from the shared factory, and getConfig is read only after
     * parse has returned.
     */
    static AjaxProxyConfiguration parse(String rules) throws Exception {
        ProxyConfigParser parser = DefaultProxyConfigParserFactory.SINGLETON.newParser();
        parser.parse(new StreamSource(new StringReader(
                "<p:proxy-rules xmlns:p=\"http://www.ibm.com/xmlns/prod/sw/ajax/proxy-config/1.1\">" + rules + "</p:proxy-rules>")));
        return parser.getConfig();
    }

    @Test
    public void mappingsPoliciesAndMetaDataOfAllLevelsAreRead() throws Exception {
        AjaxProxyConfiguration config = parse(
                "<p:mapping contextpath=\"/a\" url=\"http://www.example.com/*\">"
                + "  <p:meta-data name=\"retries\" value=\"1\"/>"
                + "  <p:policy url=\"http://www.example.com/*\" acf=\"both\" basic-auth-support=\"true\">"
                + "    <p:actions><p:method>GET</p:method><p:method>PUT</p:method></p:actions>"
                + "    <p:headers><p:header>X-A*</p:header></p:headers>"
                + "    <p:cookies><p:cookie>JSESSIONID</p:cookie></p:cookies>"
                + "    <p:mime-types><p:mime-type>text/*</p:mime-type></p:mime-types>"
                + "    <p:users><p:user>anna</p:user></p:users>"
                + "    <p:meta-data name=\"forward-http-errors\" value=\"true\"/>"
                + "  </p:policy>"
                + "</p:mapping>"
                + "<p:policy url=\"http://root.example.com/*\"><p:actions><p:method>POST</p:method></p:actions></p:policy>"
                + "<p:meta-data name=\"socket-timeout\" value=\"5000\"/>");

        Mapping mapping = config.getMappings().get("/a");
        assertEquals("/a", mapping.getPath());
        // The mapping URL keeps its url attribute without the trailing star.
        assertEquals("http://www.example.com/", mapping.getURL());
        assertEquals("1", mapping.getMetaData().get("retries"));

        // The policy is looked up with a concrete target URL, which is matched against each
        // policy's pattern.
        Policy policy = mapping.getPolicy("http://www.example.com/x");
        assertEquals("both", policy.getAcf());
        assertTrue(policy.basicAuthSupport());
        assertEquals(Arrays.asList("GET", "PUT"), policy.getActions());
        // Header patterns match regardless of case and take a trailing wildcard, so X-A* covers
        // x-abc, while an unlisted header is refused.
        assertTrue(policy.isHeaderAllowed("x-abc"));
        assertFalse(policy.isHeaderAllowed("User-Agent"));
        assertTrue(policy.isValidCookie("JSESSIONID"));
        assertTrue(policy.isValidMimeType("text/xml"));
        assertFalse(policy.isValidMimeType("image/png"));
        assertEquals(Arrays.asList("anna"), policy.getUsers());
        assertEquals("true", policy.getMetaData().get("forward-http-errors"));

        // A mapping does not see root policies, and the root does not see mapping metadata.
        Mapping root = config.getRootMapping();
        assertNull(mapping.getPolicy("http://root.example.com/x"));
        assertTrue(root.getPolicy("http://root.example.com/x").isMethodAllowed("POST"));
        assertEquals("5000", root.getMetaData().get("socket-timeout"));
        assertNull(root.getMetaData().get("retries"));
        // The root mapping is also listed in getMappings, under its own reserved key.
        assertEquals(Arrays.asList("/a", "/com.ibm.mashups.proxy.defaultmapping"),
                Arrays.asList(config.getMappings().keySet().stream().sorted().toArray()));
    }

    @Test
    public void ipFilterRulesOfTheMappingDecideWhetherAnAddressIsAllowed() throws Exception {
        Mapping mapping = parse("<p:mapping contextpath=\"/a\"><p:ipfilter>"
                + "<p:deny>10.0.0.0/8</p:deny><p:allow>10.1.2.3</p:allow>"
                + "</p:ipfilter></p:mapping>").getMappings().get("/a");
        assertFalse(mapping.isAllowed("10.9.9.9"));
        assertTrue(mapping.isAllowed("10.1.2.3"));
        assertTrue(mapping.isAllowed("192.168.1.1"));
    }

    @Test
    public void exactKeyThenMostSpecificWildcardMatches() throws Exception {
        // Five overlapping patterns show the order of precedence: an exact key first, then the
        // most specific wildcard.
        Mapping root = parse(policy("*") + policy("http://h/*") + policy("http://h/a/*") + policy("http://h/a/exact")
                + policy("http://h/*/end")).getRootMapping();
        assertEquals("http://h/a/exact", root.getPolicy("http://h/a/exact").getURL());
        assertEquals("http://h/a/*", root.getPolicy("http://h/a/exact/b").getURL());
        // A star inside a pattern can span several path segments: x/y stands in for it.
        assertEquals("http://h/*/end", root.getPolicy("http://h/x/y/end").getURL());
        assertEquals("http://h/*", root.getPolicy("http://h/x").getURL());
        // The lone star catches a URL with another scheme and host.
        assertEquals("*", root.getPolicy("https://other/").getURL());
        // Without a catch-all policy, a URL that no pattern covers gets null.
        assertNull(parse(policy("http://h/*")).getRootMapping().getPolicy("http://other/"));
    }

    static String policy(String url) {
        return "<p:policy url=\"" + url + "\"/>";
    }

    @Test
    public void documentInAnotherNamespaceGivesNoConfiguration() throws Exception {
        // Elements outside the proxy-config namespace are not accepted as rules.
        assertNoConfiguration("<rules xmlns=\"urn:other\"><mapping contextpath=\"/a\"/></rules>");
    }

    @Test
    public void documentNotWellFormedGivesNoConfiguration() throws Exception {
        // The document stops after an opening element, so it is not well formed.
        assertNoConfiguration("<p:proxy-rules xmlns:p=\"http://www.ibm.com/xmlns/prod/sw/ajax/proxy-config/1.0\"><p:mapping>");
    }

    @Test
    public void parserTransformsWithTheFactoryItIsGiven() throws Exception {
        // A temporary DTD defines the entity used as context path, so the mapping path resolves
        // only if the transformer loads external DTDs.
        File dtd = File.createTempFile("rules", ".dtd");
        dtd.deleteOnExit();
        Files.writeString(dtd.toPath(), "<!ENTITY path \"/a\">");
        String document = "<!DOCTYPE p:proxy-rules SYSTEM \"" + dtd.toURI() + "\">"
                + "<p:proxy-rules xmlns:p=\"http://www.ibm.com/xmlns/prod/sw/ajax/proxy-config/1.2\"><p:mapping contextpath=\"&path;\"/></p:proxy-rules>";
        ProxyConfigParser parser = DefaultProxyConfigParserFactory.SINGLETON.newParser();
        parser.parse(new StreamSource(new StringReader(document)));
        assertEquals("/a", parser.getConfig().getMappings().get("/a").getPath());

        // An empty ACCESS_EXTERNAL_DTD list forbids loading any external DTD, so the same document
        // must now fail.
        TransformerFactory noExternalDtd = TransformerFactory.newInstance();
        noExternalDtd.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        assertNoConfiguration(new DefaultProxyConfigParserFactory(noExternalDtd), document);
    }

    static void assertNoConfiguration(String document) throws Exception {
        assertNoConfiguration(DefaultProxyConfigParserFactory.SINGLETON, document);
    }

    /**
     * A parse that does not throw fails the test; after a TransformerException the parser must
     * hold no configuration.
     */
    static void assertNoConfiguration(ProxyConfigParserFactory factory, String document) throws Exception {
        ProxyConfigParser parser = factory.newParser();
        try {
            parser.parse(new StreamSource(new StringReader(document)));
            fail("parsed " + document);
        } catch (TransformerException e) {
            assertNull(parser.getConfig());
        }
    }
}
