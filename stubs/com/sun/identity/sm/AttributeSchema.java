/*
 * Stand-in for the access-management server's API (not the server itself): 
 * one AttributeSchema element of a service's schema file; its DefaultValues are read and written there, or in
 * the schema's stored default configuration once there is one (see ServiceSchema).
 */
package com.sun.identity.sm;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.iplanet.sso.SSOException;
import org.w3c.dom.Element;

public class AttributeSchema {

    private final ServiceSchema schema;
    private final Element element;

    AttributeSchema(ServiceSchema schema, Element element) {
        this.schema = schema;
        this.element = element;
    }

    /**
     * The name of the attribute's validator, or null when it has none.
     */
    public String getValidator() {
        return element.hasAttribute("validator") ? element.getAttribute("validator") : null;
    }

    /**
     * Whether the attribute may be left without a value (it holds an IsOptional element).
     */
    public boolean isOptional() {
        return !ServiceSchema.children(element, "IsOptional").isEmpty();
    }

    public Set<String> getDefaultValues() {
        Map<String, Set<String>> stored = schema.storedDefaults();
        if (stored != null) {
            return new LinkedHashSet<>(stored.getOrDefault(element.getAttribute("name"), Set.of()));
        }
        List<Element> defaults = ServiceSchema.children(element, "DefaultValues");
        return defaults.isEmpty() ? new LinkedHashSet<>() : values(defaults.get(0));
    }

    public void setDefaultValues(Set<String> values) throws SMSException, SSOException {
        Map<String, Set<String>> stored = schema.storedDefaults();
        if (stored != null) {
            stored.put(element.getAttribute("name"), values);
            schema.storeDefaults(stored);
            return;
        }
        ServiceSchema.children(element, "DefaultValues").forEach(element::removeChild);
        Element defaults = element.getOwnerDocument().createElement("DefaultValues");
        for (String value : values) {
            Element valueElement = element.getOwnerDocument().createElement("Value");
            valueElement.setTextContent(value);
            defaults.appendChild(valueElement);
        }
        element.appendChild(defaults);
        schema.save();
    }

    static Set<String> values(Element parent) {
        Set<String> values = new LinkedHashSet<>();
        ServiceSchema.children(parent, "Value").forEach(value -> values.add(value.getTextContent()));
        return values;
    }

    /**
     * The values of the ChoiceValues/ChoiceValue elements.
     */
    public String[] getChoiceValues() {
        List<Element> choices = ServiceSchema.children(element, "ChoiceValues");
        return choices.isEmpty() ? new String[0]
                : ServiceSchema.children(choices.get(0), "ChoiceValue").stream().map(Element::getTextContent)
                        .toArray(String[]::new);
    }

    public void addChoiceValue(String value, String i18nKey) throws SMSException, SSOException {
        List<Element> choices = ServiceSchema.children(element, "ChoiceValues");
        Element parent = choices.isEmpty() ? (Element) element.insertBefore(
                element.getOwnerDocument().createElement("ChoiceValues"), element.getFirstChild()) : choices.get(0);
        Element choice = element.getOwnerDocument().createElement("ChoiceValue");
        choice.setAttribute("i18nKey", i18nKey);
        choice.setTextContent(value);
        parent.appendChild(choice);
        schema.save();
    }
}
