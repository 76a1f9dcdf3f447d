package ca.syberia.util;

/**
 * Facts about the running virtual machine.
 */
public final class PlatformHelper {

    private PlatformHelper() {
    }

    /**
     * @return true only when the running VM is GNU gcj
     */
    public static boolean isGcj() {
        // The "" default makes a missing property give false.
        final String vmName = System.getProperty("java.vm.name", "");
        return vmName.contains("libgcj");
    }
}
