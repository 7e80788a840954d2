package unnamed;

/**
 * Receives start tags with their attributes, end tags and character runs.
 */
public abstract class XmlHandler {
    public abstract void startTag(String name, AttributeMap attributeMap);

    public abstract void endTag(String name);

    public abstract void characters(char[] chars, int length);
}
