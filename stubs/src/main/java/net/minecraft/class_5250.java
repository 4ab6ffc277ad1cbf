package net.minecraft;

/**
 * Stand-in for Minecraft's MutableText: its literal followed by the texts appended to it. Formats
 * leave the plain text as it is.
 */
public class class_5250 implements class_2561 {
    private final StringBuilder text;

    class_5250(String literal) {
        text = new StringBuilder(literal);
    }

    public class_5250 method_27692(class_124 formatting) {
        return this;
    }

    public class_5250 method_10852(class_2561 sibling) {
        text.append(sibling.getString());
        return this;
    }

    @Override
    public String getString() {
        return text.toString();
    }
}
