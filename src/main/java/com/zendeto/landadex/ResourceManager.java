/*
 * Loads the game's graphics, fonts and sounds and keeps them in public static fields that the rest
 * of the program reads directly. loadTextures must run first. It builds every bitmap atlas, cuts
 * named regions out of them by pixel rectangle, uploads the atlases, then creates the FontManager
 * and restarts the theme sequence. loadFonts depends on that FontManager. loadCardFronts, which
 * ends by calling loadAskers, cuts regions from the fronts and a atlases, so both belong after
 * loadTextures. loadSounds touches none of this state and can run whenever an Engine and Context
 * exist.
 */
package com.zendeto.landadex;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.andengine.audio.sound.Sound;
import org.andengine.audio.sound.SoundFactory;
import org.andengine.engine.Engine;
import org.andengine.opengl.font.Font;
import org.andengine.opengl.font.FontFactory;
import org.andengine.opengl.texture.TextureOptions;
import org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlas;
import org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlasTextureRegionFactory;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.texture.region.TextureRegionFactory;
import org.andengine.opengl.texture.region.TiledTextureRegion;

/**
 * Every member is static, so calling a load method again replaces the shared objects in place of
 * the ones other code read earlier.
 */
public class ResourceManager {

    /**
     * Built in loadTextures, each atlas holds one asset image painted at its top-left corner. a,
     * b, c and d are 1024 by 1024 sheets that most regions are cut from.
     */
    public static BitmapTextureAtlas
            a,
            b,
            c,
            d,
            loading,
            fronts,
            help,
            support,
            dailybonuses,
            bonuses,
            overlayAtlas;
    /**
     * Twelve-frame strip cut from the loading atlas; loadTextures shows how the frame size follows
     * from the atlas size.
     */
    public static TiledTextureRegion loadingTextureRegion;

    /**
     * Rectangles inside the atlases above, assigned in loadTextures; each stays null until that
     * method runs and draws from an atlas that is uploaded at the end of it.
     */
    public static ITextureRegion
            logoTextureRegion,
            mainMenuBackgroundTextureRegion,
            messageBackgroundTextureRegion,
            helpTextureRegion,
            supportTextureRegion,
            bonusesTextureRegion,
            dailyBonusesTextureRegion,
            menuButtonTextureRegion,
            accountButtonTextureRegion,
            helpButtonTextureRegion,
            settingsTextureRegion,
            replayTextureRegion,
            bucksBackgroundTextureRegion,
            tickTextureRegion,
            waitingIndicatorTextureRegion,
            layisiTableTextureRegion,
            streetsTableTextureRegion,
            somethingTableTextureRegion,
            kololoTableTextureRegion,
            abageziTableTextureRegion,
            onlinePlayersBackgroundTextureRegion,
            countBackgroundTextureRegion,
            statementButtonTextureRegion,
            changeThemeButtonTextureRegion,
            referButtonTextureRegion,
            newIconTextureRegion,
            whatsappGroupChatTextureRegion,
            avatarTextureRegion,
            addTextureRegion,
            settingBackgroundTextureRegion,
            tipBackgroundTextureRegion,
            whiteUnderlayTextureRegion,

            layisiTextureRegion,
            streetsTextureRegion,
            kololoTextureRegion,
            abageziTextureRegion,
            somethingTextureRegion,

            networkOnTextureRegion,
            networkOffTextureRegion,
            buyTextureRegion,
            depositCashTextureRegion,
            updateButtonTextureRegion,
            tableTextureRegion,
            redeemTextureRegion,
            sendTextureRegion,
            feesTextureRegion,

            playingfor200TextureRegion,
            playingfor500TextureRegion,
            playingfor1000TextureRegion,
            playingfor2000TextureRegion,
            playingfor5000TextureRegion,

    accountPopupTextureRegion,
            chatOnTextureRegion,
            chatOffTextureRegion,
            chatContainerTextureRegion,
            incomingChatTextureRegion,
            balanceBackgroundTextureRegion,

            grayCounterTextureRegion,
            yellowCounterTextureRegion,
            greenCounterTextureRegion,
            redCounterTextureRegion,
            networkWarningTextureRegion,

            accountOverlayTextureRegion,
            coins1TextureRegion,
            coins2TextureRegion,
            coins3TextureRegion,
            coins4TextureRegion,
            coins5TextureRegion,

            statementBgTextureRegion,
            avatarTextureRegion1,
            avatarTextureRegion2,
            avatarTextureRegion3,
            avatarTextureRegion4,
            avatarTextureRegion5,
            avatarTextureRegion6,
            pairTextureRegion
    ;
    /**
     * Assigned in loadSounds; if one creation fails there, that field and every one assigned after
     * it in that method get no new value.
     */
    public static Sound menuSelectionSound, invalidSound, cutterSound,
            cardDrawSound,cardOnTableSound, bonusSound, messageSound,
            youWinSound, youLoseSound, networkTurnSound, timeoutSound, askerSound,
            pick2Sound, pick3Sound,jokerSound, aceSpadesSound;
    /**
     * Assigned in loadFonts from LandadexScreen.fontManager and null until that method has run.
     */
    public static Font
            white24,updateFont, white40BoldTransparent, white16BoldTransparent, mainMenuNicknameFont,
            mainMenuPointsFont, gameOverLostTitleFont, gameOverWinTitleFont, gameOverStatsFont,
            leaderBoardListFont, mainMenuFontLarge, coinShopCoinsFont, whiteFontSmall, greenFontMedium,
            redFontSmall, redFontMedium;

    /**
     * Has one entry for every Card value except Card.NONE, built in loadCardFronts.
     */
    public static HashMap<Card, CardSprite> cardFronts;
    /**
     * Holds the four suit askers built by loadAskers in heart, club, spade, diamond order; each
     * call replaces the list rather than appending to it.
     */
    public static ArrayList<Asker> askers;

    /**
     * Font asset names handed to getFont in loadFonts; bold-named fonts use FONT_BOLD, the rest
     * DEFAULT_FONT.
     */
    public static final String DEFAULT_FONT = "PoppinsRegular.otf",
            FONT_BOLD = "PoppinsBlack.ttf";

    /**
     * Cuts one suit image per asker out of atlas a and pairs it with its Color in a new Asker,
     * storing all four in a fresh list. Atlas a only exists after loadTextures, and loadCardFronts
     * calls this as its final step.
     */
    public static void loadAskers(){
        // Each rectangle is x, y, width, height on atlas a; the heart image, for example, spans x
        // 430 to 506 and y 724 to 797.
        TextureRegion heartRegion = TextureRegionFactory.extractFromTexture(a,430,724,76,73),
                clubRegion = TextureRegionFactory.extractFromTexture(a,512,723,78,73),
                spadeRegion = TextureRegionFactory.extractFromTexture(a,431,821,75,74),
                diamondRegion = TextureRegionFactory.extractFromTexture(a,515,821,72,74);
        askers = new ArrayList<>();
        Asker heartAsker = new Asker(45,110,72,68,heartRegion, Color.HEART);
        askers.add(heartAsker);
        Asker clubAsker = new Asker(110,110,73,68,clubRegion, Color.CLUB);
        askers.add(clubAsker);
        Asker spadeAsker = new Asker(45,35,72,70,spadeRegion,Color.SPADE);
        askers.add(spadeAsker);
        Asker diamondAsker = new Asker(110,35,73,70,diamondRegion,Color.DIAMOND);
        askers.add(diamondAsker);
    }

    /**
     * Rebuilds cardFronts by cutting an 80 by 110 rectangle for each card at the position the Card
     * constant itself reports, so rearranging fronts.png means changing those positions in Card,
     * not here.
     */
    public static void loadCardFronts(){
        cardFronts = new HashMap<>();
        Card[] cards = Card.values();
        for(Card card : cards){
            // NONE gets no entry, so looking it up in cardFronts returns null.
            if(card != Card.NONE){
                TextureRegion textureRegion = TextureRegionFactory.extractFromTexture(fronts, card.getTexturePositionX(), card.getTexturePositionY(),
                        80,110);
                // Only one sprite is stored per card, so every lookup of the same card yields this
                // same object.
                CardSprite cardSprite = new CardSprite(0,0, textureRegion, card);
                cardFronts.put(card, cardSprite);
            }
        }
        // Asker loading rides on this method, so any caller that loads card fronts also rebuilds
        // the asker list.
        loadAskers();
    }

    /**
     * This reads LandadexScreen.fontManager, which is only created at the end of loadTextures, so
     * loadTextures must run before this method or every getFont call here dereferences a null
     * manager.
     */
    public static void loadFonts() {
        // The base path is a static FontFactory setting, so it stays in force for any font
        // creation that follows, not just the calls below.
        FontFactory.setAssetBasePath("fonts/");

        // gameOverLostTitleFont and redFontSmall below share one colour at sizes 40 and 14, and
        // gameOverWinTitleFont and mainMenuFontLarge share one at 40 and 36; each is still a
        // separate getFont call.
        white24 = LandadexScreen.fontManager.getFont(24, "#FFFFFF", false, DEFAULT_FONT);
        white40BoldTransparent = LandadexScreen.fontManager.getFont(40, "#99FFFFFF", false, FONT_BOLD);
        white16BoldTransparent = LandadexScreen.fontManager.getFont(16, "#66FFFFFF", false, FONT_BOLD);
        mainMenuNicknameFont = LandadexScreen.fontManager.getFont(20, "#ffd015", true, DEFAULT_FONT);
        mainMenuPointsFont = LandadexScreen.fontManager.getFont(20, "#ffdd15", false, DEFAULT_FONT);
        gameOverLostTitleFont = LandadexScreen.fontManager.getFont(40, "#e42a2a", false, DEFAULT_FONT);
        redFontSmall = LandadexScreen.fontManager.getFont(14, "#e42a2a", false, DEFAULT_FONT);
        gameOverWinTitleFont = LandadexScreen.fontManager.getFont(40, "#faf221", false, DEFAULT_FONT);
        gameOverStatsFont = LandadexScreen.fontManager.getFont(25, "#249f45", false, DEFAULT_FONT);
        leaderBoardListFont = LandadexScreen.fontManager.getFont(14, "#FCDA20", true, DEFAULT_FONT);
        updateFont = LandadexScreen.fontManager.getFont(20, "#FFFFFF", true, DEFAULT_FONT);
        coinShopCoinsFont = LandadexScreen.fontManager.getFont(40, "#c9ff19", false, DEFAULT_FONT);
        mainMenuFontLarge = LandadexScreen.fontManager.getFont(36, "#faf221", false, DEFAULT_FONT);
        whiteFontSmall = LandadexScreen.fontManager.getFont(16, "#ffffff", false, DEFAULT_FONT);
        greenFontMedium = LandadexScreen.fontManager.getFont(20, "#28c351", false, DEFAULT_FONT);
        redFontMedium = LandadexScreen.fontManager.getFont(20, "#f23c3c", false, DEFAULT_FONT);
    }

    /**
     * Creates each effect from an ogg asset under sfx/ through the engine's sound manager. One try
     * block covers the whole sequence, so the first failure is logged and every sound after it is
     * skipped, leaving those fields null on a first run.
     */
    public static void loadSounds(Engine engine, Context context) {
        // Like the font and texture factories, this prefix is global and applies to every later
        // createSoundFromAsset call.
        SoundFactory.setAssetBasePath("sfx/");
        try{
            menuSelectionSound = SoundFactory.createSoundFromAsset(engine.getSoundManager(), context, "menu_selection.ogg");
            invalidSound = SoundFactory.createSoundFromAsset(engine.getSoundManager(), context, "invalid.ogg");
            cutterSound = SoundFactory.createSoundFromAsset(engine.getSoundManager(), context, "cutter.ogg");
            cardDrawSound = SoundFactory.createSoundFromAsset(engine.getSoundManager(), context, "draw_card.ogg");
            bonusSound = SoundFactory.createSoundFromAsset(engine.getSoundManager(), context, "game_bonus.ogg");
            cardOnTableSound = SoundFactory.createSoundFromAsset(engine.getSoundManager(), context, "card_placed_on_deck.ogg");
            youWinSound = SoundFactory.createSoundFromAsset(engine.getSoundManager(), context, "applause.ogg");
            youLoseSound = SoundFactory.createSoundFromAsset(engine.getSoundManager(), context, "disappointment.ogg");
            networkTurnSound = SoundFactory.createSoundFromAsset(engine.getSoundManager(), context, "network_turn.ogg");
            timeoutSound = SoundFactory.createSoundFromAsset(engine.getSoundManager(), context, "timeout.ogg");
            askerSound = SoundFactory.createSoundFromAsset(engine.getSoundManager(), context, "asker.ogg");
            pick2Sound = SoundFactory.createSoundFromAsset(engine.getSoundManager(), context, "pick_2.ogg");
            pick3Sound = SoundFactory.createSoundFromAsset(engine.getSoundManager(), context, "pick_3.ogg");
            jokerSound = SoundFactory.createSoundFromAsset(engine.getSoundManager(), context, "joker.ogg");
            aceSpadesSound = SoundFactory.createSoundFromAsset(engine.getSoundManager(), context, "spades_ace_cooling.ogg");
            messageSound = SoundFactory.createSoundFromAsset(engine.getSoundManager(), context, "message_sound.ogg");
        }catch (IllegalStateException ex){
            // Only the message is logged and the method returns normally, so a caller cannot tell
            // that loading stopped partway through the list.
            Utils.logE("IllegalStateException while loading sound "+ex.getMessage());
        }catch (IOException e1){
            Utils.logE("IOException while loading sound "+e1.getMessage());
        }
    }


    /**
     * Creates every atlas with its asset image at (0, 0), cuts all named regions from them,
     * uploads the atlases, then replaces the FontManager and restarts the theme sequence. Region
     * coordinates are pixel rectangles inside the asset images, so any change to an image file
     * needs matching coordinate changes here.
     */
    public static void loadTextures(Engine engine, Context context) {
        // Every asset name below, loading.png included, resolves under the gfx folder.
        BitmapTextureAtlasTextureRegionFactory.setAssetBasePath("gfx/");
        //loading atlas
        loading = new BitmapTextureAtlas(engine.getTextureManager(), 130, 480, TextureOptions.BILINEAR);
        // A tiled region with 1 column and 12 rows over the 130 by 480 atlas gives twelve frames
        // of 130 by 40 each, so loading.png has to be laid out as one vertical strip of that size.
        // Unlike the other atlases, this asset is read through LandadexScreen.getInstance() instead
        // of the context argument.
        loadingTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(loading, LandadexScreen.getInstance(), "loading.png", 0, 0, 1, 12);

        // The region createFromAsset returns is dropped; the atlas keeps the image, and the named
        // regions below are cut from it by rectangle instead.
        a = new BitmapTextureAtlas(engine.getTextureManager(), 1024, 1024, TextureOptions.BILINEAR);
        BitmapTextureAtlasTextureRegionFactory.createFromAsset(a, context, "a.png", 0, 0);

        b = new BitmapTextureAtlas(engine.getTextureManager(), 1024, 1024, TextureOptions.BILINEAR);
        BitmapTextureAtlasTextureRegionFactory.createFromAsset(b, context, "b.png", 0, 0);

        c = new BitmapTextureAtlas(engine.getTextureManager(), 1024, 1024, TextureOptions.BILINEAR);
        BitmapTextureAtlasTextureRegionFactory.createFromAsset(c, context, "c.png", 0, 0);

        d = new BitmapTextureAtlas(engine.getTextureManager(), 1024, 1024, TextureOptions.BILINEAR);
        BitmapTextureAtlasTextureRegionFactory.createFromAsset(d, context, "d.png", 0, 0);

        // loadCardFronts cuts 80 by 110 card images from this atlas at positions supplied by each
        // Card.
        fronts =  new BitmapTextureAtlas(engine.getTextureManager(), 1300, 500, TextureOptions.BILINEAR);
        BitmapTextureAtlasTextureRegionFactory.createFromAsset(fronts, context, "fronts.png", 0, 0);

        help =  new BitmapTextureAtlas(engine.getTextureManager(), 1000, 500, TextureOptions.BILINEAR);
        BitmapTextureAtlasTextureRegionFactory.createFromAsset(help, context, "help.jpg", 0, 0);

        support =  new BitmapTextureAtlas(engine.getTextureManager(), 800, 50, TextureOptions.BILINEAR);
        BitmapTextureAtlasTextureRegionFactory.createFromAsset(support, context, "support.jpg", 0, 0);

        bonuses =  new BitmapTextureAtlas(engine.getTextureManager(), 300, 600, TextureOptions.BILINEAR);
        BitmapTextureAtlasTextureRegionFactory.createFromAsset(bonuses, context, "bonuses.png",0,0);

        dailybonuses =  new BitmapTextureAtlas(engine.getTextureManager(), 300, 400, TextureOptions.BILINEAR);
        BitmapTextureAtlasTextureRegionFactory.createFromAsset(dailybonuses, context, "daily_bonuses.png",0,0);

        // Filled from emojies.png; no region is cut from overlayAtlas in this file, it is only
        // created and loaded.
        overlayAtlas =  new BitmapTextureAtlas(engine.getTextureManager(), 1024, 512, TextureOptions.BILINEAR);
        BitmapTextureAtlasTextureRegionFactory.createFromAsset(overlayAtlas, context, "emojies.png",0,0);

        // Each call takes x, y, width, height on the named atlas; the logo covers x 3 to 248 and y
        // 482 to 659 on atlas a.
        logoTextureRegion = TextureRegionFactory.extractFromTexture(a, 3, 482, 245, 177);
        // Four game icons sit in one row of atlas a at y 485, 169 pixels apart at x 777, 608, 439
        // and 270; the fifth, abageziTextureRegion, is cut from atlas b instead.
        layisiTextureRegion = TextureRegionFactory.extractFromTexture(a, 777, 485, 169, 169);
        streetsTextureRegion = TextureRegionFactory.extractFromTexture(a, 608, 485, 169, 168);
        somethingTextureRegion = TextureRegionFactory.extractFromTexture(a, 439, 485, 169, 169);
        kololoTextureRegion = TextureRegionFactory.extractFromTexture(a, 270, 485, 169, 169);
        abageziTextureRegion = TextureRegionFactory.extractFromTexture(b, 848, 425, 169, 169);
        // Every table graphic, including the plain tableTextureRegion, comes from atlas c at its
        // own size, so the tables differ in shape as well as image.
        layisiTableTextureRegion = TextureRegionFactory.extractFromTexture(c, 452, 250, 459, 252);
        streetsTableTextureRegion = TextureRegionFactory.extractFromTexture(c, 449, 95, 461, 150);
        somethingTableTextureRegion = TextureRegionFactory.extractFromTexture(c, 452, 727, 460, 186);
        kololoTableTextureRegion = TextureRegionFactory.extractFromTexture(c, 0, 815, 448, 208);
        abageziTableTextureRegion = TextureRegionFactory.extractFromTexture(c, 452, 512, 506, 224);
        tableTextureRegion = TextureRegionFactory.extractFromTexture(c, 0, 614, 398, 182);

        // Full-screen images such as this and helpTextureRegion are 800 by 480.
        mainMenuBackgroundTextureRegion = TextureRegionFactory.extractFromTexture(a, 0, 0, 800, 480);
        messageBackgroundTextureRegion = TextureRegionFactory.extractFromTexture(b, 0, 582, 730, 320);
        helpTextureRegion = TextureRegionFactory.extractFromTexture(help,0,0,800,480);
        supportTextureRegion = TextureRegionFactory.extractFromTexture(support,0,0,694,40);
        bonusesTextureRegion = TextureRegionFactory.extractFromTexture(bonuses,0,0,300,503);
        dailyBonusesTextureRegion = TextureRegionFactory.extractFromTexture(dailybonuses, 0, 0, 240, 326);
        helpButtonTextureRegion = TextureRegionFactory.extractFromTexture(a,673,913,108,37);
        settingsTextureRegion = TextureRegionFactory.extractFromTexture(a,871,969,153,37);
        replayTextureRegion = TextureRegionFactory.extractFromTexture(a, 797, 724, 109,44);
        tickTextureRegion = TextureRegionFactory.extractFromTexture(a,904,4, 55, 55);
        waitingIndicatorTextureRegion = TextureRegionFactory.extractFromTexture(b,849,636,170,170);
        statementButtonTextureRegion = TextureRegionFactory.extractFromTexture(a,368,968,231,42);
        changeThemeButtonTextureRegion = TextureRegionFactory.extractFromTexture(a,388,666,182,37);
        referButtonTextureRegion = TextureRegionFactory.extractFromTexture(a,213,871,177,39);
        statementBgTextureRegion = TextureRegionFactory.extractFromTexture(d,0,572,757,455);
        newIconTextureRegion = TextureRegionFactory.extractFromTexture(a,795,908,64,64);
        whatsappGroupChatTextureRegion = TextureRegionFactory.extractFromTexture(b,636,913,306,70);
        addTextureRegion = TextureRegionFactory.extractFromTexture(a,810,112,59,58);
        bucksBackgroundTextureRegion = TextureRegionFactory.extractFromTexture(a,3,700,180,75);
        avatarTextureRegion = TextureRegionFactory.extractFromTexture(a,800,859,224,37);
        onlinePlayersBackgroundTextureRegion = TextureRegionFactory.extractFromTexture(c,0,0,441,480);
        settingBackgroundTextureRegion = TextureRegionFactory.extractFromTexture(b,0,0,320,582);
        countBackgroundTextureRegion = TextureRegionFactory.extractFromTexture(a,904,310,69,68);
        accountButtonTextureRegion = TextureRegionFactory.extractFromTexture(a,623,965,159,44);
        menuButtonTextureRegion = TextureRegionFactory.extractFromTexture(a,911,911,112,41);
        tipBackgroundTextureRegion = TextureRegionFactory.extractFromTexture(d,0,400,440,161);
        whiteUnderlayTextureRegion = TextureRegionFactory.extractFromTexture(a,815,114,183,180);
        networkOnTextureRegion = TextureRegionFactory.extractFromTexture(a,952,501,60,60);
        networkOffTextureRegion = TextureRegionFactory.extractFromTexture(a,950,573,60,60);
        accountPopupTextureRegion = TextureRegionFactory.extractFromTexture(b,320,0,405,449);
        accountOverlayTextureRegion = TextureRegionFactory.extractFromTexture(a,809,309, 60, 60);
        buyTextureRegion = TextureRegionFactory.extractFromTexture(a,621,784,150,53);
        depositCashTextureRegion = TextureRegionFactory.extractFromTexture(a,371,920,237,38);
        updateButtonTextureRegion = TextureRegionFactory.extractFromTexture(a,803,784,150,53);
        redeemTextureRegion = TextureRegionFactory.extractFromTexture(a,617,721,156,58);
        sendTextureRegion = TextureRegionFactory.extractFromTexture(a,795,660,148,52);
        coins1TextureRegion = TextureRegionFactory.extractFromTexture(b,862,149,132,136);
        coins2TextureRegion = TextureRegionFactory.extractFromTexture(b,739,141,123,144);
        coins3TextureRegion = TextureRegionFactory.extractFromTexture(b,859,8,129,133);
        coins4TextureRegion = TextureRegionFactory.extractFromTexture(b,739,8,120,130);
        coins5TextureRegion = TextureRegionFactory.extractFromTexture(b,740,284,122,132);
        // The stake badges share y 0 on atlas c but are not ordered by stake: 500 is at x 456,
        // 1000 at 541, 5000 at 629, 200 at 716 and 2000 at 796.
        playingfor200TextureRegion = TextureRegionFactory.extractFromTexture(c,716,0,83,87);
        playingfor500TextureRegion = TextureRegionFactory.extractFromTexture(c,456,0,85,90);
        playingfor1000TextureRegion = TextureRegionFactory.extractFromTexture(c,541,0,86,90);
        playingfor2000TextureRegion = TextureRegionFactory.extractFromTexture(c,796,0,86,88);
        playingfor5000TextureRegion = TextureRegionFactory.extractFromTexture(c,629,0,84,89);
        feesTextureRegion = TextureRegionFactory.extractFromTexture(c,0,484,192,113);

        // All six avatars are 83 wide; avatarTextureRegion2 is 117 tall while the others are 87.
        avatarTextureRegion1 = TextureRegionFactory.extractFromTexture(a,0,776,83,87);
        avatarTextureRegion2 = TextureRegionFactory.extractFromTexture(a,89,779,83,117);
        avatarTextureRegion3 = TextureRegionFactory.extractFromTexture(a,196,780,83,87);
        avatarTextureRegion4 = TextureRegionFactory.extractFromTexture(a,296,781,83,87);
        avatarTextureRegion5 = TextureRegionFactory.extractFromTexture(a,0,919,83,87);
        avatarTextureRegion6 = TextureRegionFactory.extractFromTexture(a,93,919,83,87);

        chatOnTextureRegion = TextureRegionFactory.extractFromTexture(b,329,469,53,66);
        chatOffTextureRegion = TextureRegionFactory.extractFromTexture(b,398,470,53,66);
        chatContainerTextureRegion = TextureRegionFactory.extractFromTexture(b,742,451,85,381);
        incomingChatTextureRegion = TextureRegionFactory.extractFromTexture(b,867,297,147,113);
        networkWarningTextureRegion = TextureRegionFactory.extractFromTexture(d,760,647,183,375);
        pairTextureRegion = TextureRegionFactory.extractFromTexture(a, 310,957,52,50);

        balanceBackgroundTextureRegion = TextureRegionFactory.extractFromTexture(b,0,918,261,65);

        // The four counters are 80 by 80 squares in one row of atlas b at y 905, spaced 85 or 86
        // pixels apart (x 270, 355, 441, 527).
        grayCounterTextureRegion = TextureRegionFactory.extractFromTexture(b,270,905,80,80);
        greenCounterTextureRegion = TextureRegionFactory.extractFromTexture(b,355,905,80,80);
        yellowCounterTextureRegion = TextureRegionFactory.extractFromTexture(b,441,905,80,80);
        redCounterTextureRegion = TextureRegionFactory.extractFromTexture(b,527,905,80,80);

        //load bitmap textures into VRAM
        a.load();
        // Each load hands its atlas to the engine's texture manager for upload to video memory;
        // the regions were cut before this because extraction only records coordinates on the
        // atlas.
        b.load();
        c.load();
        d.load();
        loading.load();
        fronts.load();
        help.load();
        support.load();
        bonuses.load();
        dailybonuses.load();
        overlayAtlas.load();

        // Each run of loadTextures replaces the FontManager, so the fonts from loadFonts come from
        // whichever manager was current when it ran.
        LandadexScreen.fontManager = new FontManager(engine, context);
        // Clearing the theme first makes loadNextTheme start from no current theme rather than
        // from one kept by an earlier call.
        ThemeFunctions.theme = null;
        ThemeFunctions.loadNextTheme();
    }

}
