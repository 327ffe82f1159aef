/*
 * Persists a card-table theme as a Sugar ORM record that also maps to JSON through Gson field
 * names. It tracks the theme image download through Android's DownloadManager by downloadId and
 * turns that image into AndEngine textures, sprites and fonts. loadResources reads the file from
 * getFile when the record is valid, or the bundled default image otherwise, then cuts regions at
 * fixed coordinates. loadCardBacks builds card-back sprites from those regions, so it must run
 * after loadResources. The save overload lets callers keep some stored columns rather than
 * overwrite them.
 */
package com.zendeto.landadex;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;

import com.google.gson.annotations.SerializedName;
import com.orm.SugarRecord;
import com.orm.dsl.Ignore;

import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.font.Font;
import org.andengine.opengl.font.FontFactory;
import org.andengine.opengl.texture.TextureOptions;
import org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlas;
import org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlasTextureRegionFactory;
import org.andengine.opengl.texture.atlas.bitmap.source.FileBitmapTextureAtlasSource;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.texture.region.TextureRegionFactory;

public class Theme extends SugarRecord {
    public String checksum;
    public long created;
    /**
     * Seconds since the epoch, since isExpired and isValid compare it with the current time in
     * seconds.
     */
    public long expires;
    public long lastUsed;
    public boolean isActive = false;
    /**
     * DownloadManager id used by every download query below; the save overload can keep the stored
     * value.
     */
    public long downloadId;
    @SerializedName("is_purchased")
    public boolean isPurchased;
    public String uuid;
    public String name;
    public int popularity;
    public boolean seen;
    public boolean premium;
    public int price;
    @SerializedName("purchase_code")
    public String purchaseCode;
    @SerializedName("thumbnail_url")
    public String thumbnailUrl;

    @Ignore
    public transient Sprite background, balanceBackground;
    /**
     * White by default; loadResources adds a missing leading #, so ffffff becomes #ffffff.
     */
    @SerializedName("font_color")
    public String fontColor = "#ffffff";
    @Ignore
    public transient TextureRegion cardBackTextureRegion, waitingTextureRegion, chatIconTextureRegion;
    @Ignore
    public transient TableSprite table;
    /**
     * Null until loadCardBacks runs.
     */
    @Ignore
    public transient HashMap<Card, CardSprite> cardBacks = null;
    @Ignore
    public transient Font themeFont, themeFontSmall;
    /**
     * Not stored in the table but, since it is not transient, still handled by Gson.
     */
    @Ignore
    public String assetPath;


    public Theme() {
    }

    public Theme(String name, String assetPath, String fontColor) {
        this.assetPath = assetPath;
        this.name = name;
        this.fontColor = fontColor;
    }

    private String getFileChecksum(File file) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            FileInputStream fis = new FileInputStream(file);

            byte[] dataBytes = new byte[1024];

            int nread = 0;

            while ((nread = fis.read(dataBytes)) != -1) {
                md.update(dataBytes, 0, nread);
            }
            fis.close();
            byte[] mdbytes = md.digest();


            StringBuilder sb = new StringBuilder();
            for (byte mdbyte : mdbytes) {
                sb.append(Integer.toString((mdbyte & 0xff) + 0x100, 16).substring(1));
            }

            return sb.toString();
        } catch (Exception ex) {
            Utils.logE("Error getting file checksum -> " + ex.getMessage());
        }
        return "";
    }

    /**
     * Deletes the local file first, then removes the DownloadManager entry only if a row for
     * downloadId still exists. Any failure is logged, not thrown.
     */
    public void deleteDownload() {
        try {
            File f = getFile();
            if (f != null && f.exists()) {
                f.delete();
            }
            DownloadManager manager = (DownloadManager) LandadexScreen.gs.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);

            Cursor cursor = manager.query(query);
            if (cursor.moveToFirst()) {
                manager.remove(downloadId);
            }
            cursor.close();
        } catch (Exception e) {
            Utils.logE("Error deleting download -> " + e.getMessage());
        }
    }

    /**
     * Returns the rounded percent of bytes received; for example, 256 of 1024 bytes gives 25.
     * Returns 0 when no row matches downloadId.
     */
    public float getDownloadProgress() {
        DownloadManager manager = (DownloadManager) LandadexScreen.gs.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);

        float progress = 0;
        Cursor cursor = manager.query(query);
        if (cursor.moveToFirst()) {
            float bytes_so_far = cursor.getFloat(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            float total_bytes = cursor.getFloat(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            progress = Math.round((bytes_so_far / total_bytes) * 100);
        }
        cursor.close();
        return progress;
    }

    /**
     * Returns the DownloadManager status column, or 1, the value of STATUS_PENDING, when no row
     * matches.
     */
    public int getDownloadStatus() {
        DownloadManager manager = (DownloadManager) LandadexScreen.gs.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = manager.query(query);

        int status = 1;
        if (cursor.moveToFirst()) {
            status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
        }
        cursor.close();

        return status;
    }

    /**
     * Returns a file only when the download succeeded or its received bytes reach a known total
     * size. Returns null when no row matches, the download is unfinished, or the local URI cannot
     * become a File.
     */
    public File getFile() {
        DownloadManager manager = (DownloadManager) LandadexScreen.gs.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = manager.query(query);

        if (cursor.moveToFirst()) {
            int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            float bytes_so_far = cursor.getFloat(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            float total_bytes = cursor.getFloat(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            if (status == DownloadManager.STATUS_SUCCESSFUL || (total_bytes > 0 && bytes_so_far >= total_bytes)) {
                String uriString = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                try {
                    File f = new File(new URI(uriString));
                    cursor.close();
                    return f;
                } catch (Exception e) {
                    Utils.logE("Error opening downloaded file -> " + e.getMessage());
                }
            }
        }
        cursor.close();
        return null;
    }

    /**
     * An unpurchased theme never counts as downloaded, whatever its download state.
     */
    public boolean isDownloaded() {
        return isPurchased ? getFile() != null : false;
    }

    /**
     * Compares in seconds; an expires of 0 or less never counts as expired here.
     */
    public boolean isExpired() {
        return expires > 0 && expires < TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
    }

    /**
     * A record with id -1 is always valid. Any other record must be purchased and expire after
     * now, so an expires of 0 fails here even though isExpired treats it as not expired.
     */
    public boolean isValid() {
        return getId() == -1 || (isPurchased && expires > TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
    }

    /**
     * Uses cardBackTextureRegion from loadResources. Every Card gets its own CardSprite sharing
     * that one region, and a new table sprite replaces any earlier one.
     */
    public void loadCardBacks() {
        cardBacks = new HashMap<>();
        for (Card card : Card.values()) {
            cardBacks.put(card, new CardSprite(0, 0, cardBackTextureRegion, card));
        }
        table = new TableSprite(Constants.TABLE_X, Constants.TABLE_Y, Constants.TABLE_W, Constants.TABLE_H, ResourceManager.tableTextureRegion, LandadexScreen.vertexBufferObjectManager);
    }

    /**
     * Reads the theme image into a 1024 by 1024 atlas at the origin. It uses the downloaded file
     * when the id is not -1 and isValid holds, and falls back to the bundled default image when
     * that is skipped or throws.
     */
    public void loadResources() {
        Utils.log("loadResources() -> " + name);
        BitmapTextureAtlas atlas;
        boolean externalLoaded = false;
        atlas = new BitmapTextureAtlas(LandadexScreen.gs.getTextureManager(), 1024, 1024, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
        if (getId() != -1 && isValid()) {
            try {
                File file = getFile();
                BitmapTextureAtlasTextureRegionFactory.createFromSource(atlas, FileBitmapTextureAtlasSource.create(file), 0, 0);
                externalLoaded = true;
            } catch (Exception e) {
                Utils.logE("Error loading external theme, sometimes due to low disk space");
                externalLoaded = false;
            }
        } else {
            Utils.logE("THEME NOT VALID -> " + getId() + " : " + isValid());
        }
        if (!externalLoaded) {
            Utils.logE("NOT LOADED: Loading default theme");
            BitmapTextureAtlasTextureRegionFactory.createFromAsset(atlas, LandadexScreen.gs, "themes/default/theme.png", 0, 0);
        }

        // Fixed regions of the theme image: background 800x480 at the origin and balance box
        // 254x64 at (0, 488). The waiting, card back and chat icon regions below use the same
        // layout, so any theme image must match it.
        ITextureRegion bkgTexture = TextureRegionFactory.extractFromTexture(atlas, 0, 0, 800, 480);
        ITextureRegion balanceTexture = TextureRegionFactory.extractFromTexture(atlas, 0, 488, 254, 64);
        atlas.load();
        waitingTextureRegion = TextureRegionFactory.extractFromTexture(atlas, 498, 548, 62, 62);
        cardBackTextureRegion = TextureRegionFactory.extractFromTexture(atlas, 405, 485, 85, 119);
        chatIconTextureRegion = TextureRegionFactory.extractFromTexture(atlas, 498, 486, 62, 62);
        // Placed at half of the 800 by 480 background size.
        background = new Sprite(400, 240, bkgTexture, LandadexScreen.vertexBufferObjectManager);
        balanceBackground = new Sprite(15, 40, balanceTexture, LandadexScreen.vertexBufferObjectManager);

        if (!fontColor.startsWith("#")) {
            fontColor = "#" + fontColor;
        }
        // Both fonts come from the same asset file in the theme colour, at sizes 35 and 10.
        FontFactory.setAssetBasePath("fonts/");
        themeFont = LandadexScreen.fontManager.getFont(35f, this.fontColor, false, "PoppinsRegular.otf");
        themeFontSmall = LandadexScreen.fontManager.getFont(10f, this.fontColor, false, "PoppinsRegular.otf");
    }

    /**
     * Each true flag keeps the stored value of downloadId, isActive or seen instead of this
     * object's, then saves all fields; if no stored row is found, the in-memory values are
     * written. For example, save(true, false, false) writes the other fields but keeps the stored
     * downloadId.
     */
    public long save(boolean unsetDownloadId, boolean unsetIsActive, boolean unsetSeen) {
        if (unsetDownloadId || unsetIsActive || unsetSeen) {
            Theme theme = SugarRecord.findById(Theme.class, getId());
            if (theme != null) {
                if (unsetDownloadId) {
                    this.downloadId = theme.downloadId;
                }
                if (unsetIsActive) {
                    this.isActive = theme.isActive;
                }
                if (unsetSeen) {
                    this.seen = theme.seen;
                }
            }
        }
        return save();
    }
}
