/* Stand-in for the host's localized string: one text. */
package kd.bos.dataentity.entity;

public final class LocaleString {
    private final String value;

    public LocaleString(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
