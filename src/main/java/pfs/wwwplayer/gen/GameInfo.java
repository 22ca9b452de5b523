/*
 * Constants for the packaged game: its display name, its start page, the URLs it accepts as valid,
 * and whether the screen is forced to landscape.
 */
package pfs.wwwplayer.gen;

public class GameInfo {
    public static final String APP_NAME = "WOLFEN 3D (DOS Player)";
    public static final String PAGE = "https://dos.zone/wolfenstein-3d-may-05-1992/?datafiles=true";
    public static final String[] VALID_URLS = {
            "https://dos.zone/en/my/https%3A%2F%2Fdoszone-uploads.s3.dualstack.eu-central-1.amazonaws.com%2Foriginal%2F2X%2Fa%2Fac888d1660aa253f0ed53bd6c962c894125aaa19.jsdos",
            "https://dos.zone/rep/my/https%3A%2F%2Fdoszone-uploads.s3.dualstack.eu-central-1.amazonaws.com%2Foriginal%2F2X%2Fa%2Fac888d1660aa253f0ed53bd6c962c894125aaa19.jsdos"
    };
    /**
     * When true, the app locks the screen to landscape.
     */
    public static final boolean FORCE_LANDSCAPE = true;
}
