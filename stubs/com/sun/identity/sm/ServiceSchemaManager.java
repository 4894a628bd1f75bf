/*
 * Stand-in for the access-management server's API (not the server itself): 
 * the schema of one service, read from services/<name>.xml in the home folder:
 * ServicesConfiguration / Service (name) / Schema / Global, Organization and Dynamic, each holding
 * AttributeSchema (name, type, ChoiceValues, DefaultValues) and nested SubSchema (name) elements.
 * Every change is written back to that file at once.
 */
package com.sun.identity.sm;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathExpressionException;

import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.sun.identity.shared.xml.XMLUtils;
import org.braledex.openam.homedirectory.AMHomeDirectoryService;
import org.braledex.openam.homedirectory.ConfigStore;
import org.braledex.openam.upgrade.steps.servicexml.ServiceModificationUtils.ServiceModifier;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ServiceSchemaManager {

    private final String serviceName;
    private final Path file;
    private Document document;

    public ServiceSchemaManager(String serviceName, SSOToken token) throws SMSException, SSOException {
        this.serviceName = serviceName;
        this.file = schemaFile(serviceName);
        if (!Files.exists(file)) {
            throw new ServiceNotFoundException(serviceName);
        }
        try (InputStream xml = Files.newInputStream(file)) {
            document = parse(xml);
        } catch (IOException e) {
            throw new SMSException("Unable to read the schema of " + serviceName, e);
        }
    }

    public String getName() {
        return serviceName;
    }

    /**
     * The whole schema document as XML.
     */
    public InputStream getSchema() throws SMSException {
        return new ByteArrayInputStream(XMLUtils.print(document).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Stores this XML as the service's schema.
     */
    public void replaceSchema(InputStream xml) throws SSOException, SMSException, IOException {
        document = parse(xml);
        save();
    }

    /**
     * Applies the modifier's XML attribute edits to the schema and stores it.
     */
    public void modifySchema(ServiceModifier modifier) throws SSOException, SMSException {
        try {
            modifier.modify(document);
        } catch (XPathExpressionException e) {
            throw new SMSException("Unable to modify the schema of " + serviceName, e);
        }
        save();
    }

    public ServiceSchemaManager(SSOToken token, String serviceName, String version)
            throws SMSException, SSOException {
        this(serviceName, token);
    }

    public ServiceSchema getGlobalSchema() throws SMSException {
        return getSchema(SchemaType.GLOBAL);
    }

    public ServiceSchema getOrganizationSchema() throws SMSException {
        return getSchema(SchemaType.ORGANIZATION);
    }

    /**
     * The schema of that type, or null when the service has none.
     */
    public ServiceSchema getSchema(SchemaType type) {
        for (Element schema : ServiceSchema.descendants(document.getDocumentElement(), "Schema")) {
            List<Element> elements = ServiceSchema.children(schema, type.getElementName());
            if (!elements.isEmpty()) {
                return new ServiceSchema(this, type, elements.get(0));
            }
        }
        return null;
    }

    void save() throws SMSException {
        try {
            Files.writeString(file, XMLUtils.print(document));
        } catch (Exception e) {
            throw new SMSException("Unable to write the schema of " + serviceName, e);
        }
    }

    static Path schemaFile(String serviceName) {
        return AMHomeDirectoryService.getHomeDirectory().resolve("services").resolve(serviceName + ".xml");
    }

    /**
     * A service exists when it has a schema file or a stored configuration.
     */
    static boolean serviceExists(String serviceName) {
        return Files.exists(schemaFile(serviceName)) || ConfigStore.read().path("services").has(serviceName);
    }

    /**
     * The schema of that type and the sub-schemas below it, or null when any of them is missing.
     */
    static ServiceSchema findSchema(String serviceName, SchemaType type, List<String> subSchemaIds)
            throws SMSException {
        if (!Files.exists(schemaFile(serviceName))) {
            return null;
        }
        ServiceSchema schema;
        try {
            schema = new ServiceSchemaManager(serviceName, null).getSchema(type);
        } catch (SSOException e) {
            throw new SMSException(e.getMessage(), e);
        }
        for (String id : subSchemaIds) {
            schema = schema == null ? null : schema.getSubSchema(id);
        }
        return schema;
    }

    private Document parse(InputStream xml) throws SMSException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setIgnoringComments(true);
            Document parsed = factory.newDocumentBuilder().parse(xml);
            dropBlankText(parsed.getDocumentElement());
            return parsed;
        } catch (Exception e) {
            throw new SMSException("Unable to read the schema of " + serviceName, e);
        }
    }

    private static void dropBlankText(Node node) {
        Node child = node.getFirstChild();
        while (child != null) {
            Node next = child.getNextSibling();
            if (child.getNodeType() == Node.TEXT_NODE && child.getTextContent().isBlank()) {
                node.removeChild(child);
            } else {
                dropBlankText(child);
            }
            child = next;
        }
    }
}
