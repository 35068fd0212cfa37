/*
 * Builds tile request URLs for the map from one base URL, sending zoom, x, y, the API key, the
 * source tile size and the language as query parameters.
 */
package mm.technomation.mcdczipcode;

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.util.MapTileIndex;

/**
 * Implements a custom MapTile source.
 */
public class PSTileSource extends OnlineTileSourceBase {
    private String apikey;
    private int sourceTileSize;
    private String language;

    public PSTileSource(final String aName, final int aZoomMinLevel,
                        final int aZoomMaxLevel, final int aTileSizePixels,
                        final String aImageFilenameEnding, final String[] aBaseUrl,
                        final String aApikey, final int aSourceTileSize) {
        super(aName, aZoomMinLevel, aZoomMaxLevel, aTileSizePixels, aImageFilenameEnding,
                aBaseUrl);
        this.apikey = aApikey;
        this.sourceTileSize = aSourceTileSize;
    }

    /**
     * Must be called before tiles are requested; if it is not, the URL carries lang=null.
     */
    public void setLanguage(String language) {
        this.language = language;
    }

    @Override
    public String getTileURLString(long pMapTileIndex) {

        // Example: zoom 14, x 3, y 5 gives base?z=14&x=3&y=5&apikey=…&size=256&lang=en.
        return getBaseUrl()
                + "?z=" + MapTileIndex.getZoom(pMapTileIndex) + "&x="
                + MapTileIndex.getX(pMapTileIndex) + "&y="
                + MapTileIndex.getY(pMapTileIndex)
                + "&apikey=" + apikey + "&size=" + sourceTileSize + "&lang=" + language;
    }

}
