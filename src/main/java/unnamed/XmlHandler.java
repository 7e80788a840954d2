package unnamed;

/**
 * Receives start tags with their attributes, text strings and character runs.
 */
public abstract class XmlHandler {
    public abstract void startTag(String name, AttributeMap attributeMap);

    public abstract void text(String text);

    public abstract void characters(char[] chars, int length);
}
