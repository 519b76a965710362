package id.ac.telvario.simaster.app.configs;

/**
 * Request codes for runtime permissions and activity results. They must differ from each other
 * and from 100, which PresensiGpsMapActivity uses for the location settings dialog.
 */
public class PermissionConfig {
    public static final int WRITE_EXTERNAL_STORAGE = 1;
    public static final int ACCESS_COARSE_LOCATION = 2;
    public static final int ACCESS_FINE_LOCATION = 3;
    public static final int CAMERA = 4;
    public static final int REQUEST_IMAGE_CAPTURE = 5;
}
