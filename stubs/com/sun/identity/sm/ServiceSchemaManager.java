/*
 * Stand-in for the access-management server's API (not the server itself): 
 * the schema of one service, read from services/<name>.xml in the home folder:
 * ServicesConfiguration / Service (name) / Schema / Global, Organization and Dynamic, each holding
 * AttributeSchema (name, type, ChoiceValues, DefaultValues) and nested SubSchema (name) elements.
 * Every change is written back to that file at once.
 */
package com.sun.identity.sm;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import org.braledex.openam.homedirectory.AMHomeDirectoryService;
import org.braledex.openam.homedirectory.ConfigStore;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ServiceSchemaManager {

    private final String serviceName;
    private final Path file;
    private final Document document;

    public ServiceSchemaManager(String serviceName, SSOToken token) throws SMSException, SSOException {
        this.serviceName = serviceName;
        this.file = schemaFile(serviceName);
        if (!Files.exists(file)) {
            throw new ServiceNotFoundException(serviceName);
        }
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setIgnoringComments(true);
            document = factory.newDocumentBuilder().parse(file.toFile());
            dropBlankText(document.getDocumentElement());
        } catch (Exception e) {
            throw new SMSException("Unable to read the schema of " + serviceName, e);
        }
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

    String getServiceName() {
        return serviceName;
    }

    void save() throws SMSException {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
            transformer.transform(new DOMSource(document), new StreamResult(file.toFile()));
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
