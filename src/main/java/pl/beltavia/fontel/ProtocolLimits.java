package pl.beltavia.fontel;

/**
 * Small types that several screens and the recorder share.
 */
public abstract class ProtocolLimits {

    /**
     * One entry of a list dialog: what choosing it does, its text and its icon. ArrayAdapter
     * shows toString(), so that is the label.
     */
    public static class OptionItem {
        public final Object action;
        public final String label;
        public final int icon;

        public OptionItem(Object action, String label, int icon) {
            this.action = action;
            this.label = label;
            this.icon = icon;
        }

        @Override
        public String toString() {
            return label;
        }
    }
}
