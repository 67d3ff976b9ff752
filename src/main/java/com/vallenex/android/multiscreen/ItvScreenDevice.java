package com.vallenex.android.multiscreen;

/**
 * A screen of the customer's multiscreen service: this phone or tablet, or a set-top box of the
 * account. Two devices are equal when their identifiers are.
 */
public abstract class ItvScreenDevice {

    /**
     * What a device can be asked to do. PUSH_PULL_REMOTE stands for all three at once.
     */
    public enum ItvScreenCapability {
        PUSH(1),
        PULL(2),
        REMOTE(4),
        TRANSCODING(8),
        PUSH_PULL_REMOTE(7);

        final int mask;

        ItvScreenCapability(int mask) {
            this.mask = mask;
        }

        /**
         * The capability named {@code name} (case ignored), or null.
         */
        static ItvScreenCapability parse(String name) {
            for (ItvScreenCapability capability : values()) {
                if (capability.name().equalsIgnoreCase(name)) {
                    return capability;
                }
            }
            return null;
        }
    }

    private String name;
    private String identifier;
    private int capabilities;

    protected ItvScreenDevice(ItvScreenCapability... capabilities) {
        for (ItvScreenCapability capability : capabilities) {
            this.capabilities |= capability.mask;
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    void setCapabilities(int capabilities) {
        this.capabilities = capabilities;
    }

    /**
     * True when the device has every capability {@code capability} stands for.
     */
    public boolean hasCapability(ItvScreenCapability capability) {
        return (capabilities & capability.mask) == capability.mask;
    }

    /**
     * True for the screen this app runs on.
     */
    public boolean isLocal() {
        return false;
    }

    /**
     * True when the device takes its commands as JSON.
     */
    public boolean supportsJSON() {
        return false;
    }

    /**
     * The icon shown for pushing content to this device.
     */
    public abstract int getPushIconRes();

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ItvScreenDevice)) return false;
        String other = ((ItvScreenDevice) o).identifier;
        return identifier != null && identifier.equals(other);
    }

    @Override
    public int hashCode() {
        return identifier != null ? identifier.hashCode() : 0;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + identifier + ", " + name + "]";
    }
}
