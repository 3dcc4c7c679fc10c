/*
 * Holds every server endpoint address the SDK calls, built once when the singleton is constructed.
 * Each address is a base host picked by SDKEngine's test flag plus a fixed path. Content,
 * streaming and recommendation paths share baseUrl, member and music-pack orders use orderBaseUrl,
 * and song reports use statsBaseUrl. Managers in this package read the protected fields through
 * getInstance() and pass them to their data requests. Because the fields are final and set only
 * during construction, a change to the test flag takes effect only after clearInstance() and a
 * later getInstance().
 */
package com.ixderex.music.onlinedata;

import com.ixderex.music.SDKEngine;

public class ApiUrls {

    /**
     * SDKEngine.isTest() is read once, when this instance is constructed. Instance initializers
     * run in textual order, so this field must stay above every field that concatenates it. If it
     * were moved below them, those fields would be built with "null" as their prefix.
     */
    private final String baseUrl = SDKEngine.getInstance().isTest() ? "http://api.st.musicservice" +
            ".example:8001" : "https://api.musicservice.example";

    /**
     * Prefix for the member-order and music-pack-order paths further down. It is switched by the
     * same test flag as baseUrl, but it uses its own pair of hosts.
     */
    private final String orderBaseUrl = SDKEngine.getInstance().isTest() ?
            "http://api.cs.musicservice.example" : "https://order.musicservice.example";
    /**
     * Public and declared before reportSongsUrl, which reads it during the same initialization
     * pass.
     */
    public final String statsBaseUrl = SDKEngine.getInstance().isTest() ?
            "http://api.cs.musicservice" +
                    ".example" : "https://statist.musicservice.example";

    /**
     * Chosen by the same test flag as the other hosts, but no path in this class is built on it.
     */
    public final String imageBaseUrl = SDKEngine.getInstance().isTest() ?
            "http://sadbox.musicservice.example" : "https://image.musicservice.example";

    /** OAuth */
    public final String accessTokenUrl = baseUrl + "/ContentServiceWS/OAuth/getAccessTokenSig?";

    /**
     * The OAuth addresses are public, unlike most category and search paths. Protected fields can
     * be reached only from this package or from subclasses.
     */
    public final String refreshAccessTokenUrl = baseUrl + "/ContentServiceWS/OAuth/refreshAccessTokenSig?";

    /** CategoryExInfo */
    protected final String categoryArtistUrl = baseUrl + "/ContentServiceWS/CategoryExInfo/getCategoryArtist?";
    /**
     * Each path ends with "?", so a caller needs to append only the query string.
     */
    protected final String categoryAlbumUrl = baseUrl + "/ContentServiceWS/CategoryExInfo/getCategoryAlbum?";
    protected final String searchAlbumByArtistUrl = baseUrl + "/ContentServiceWS/AlbumSearch/searchAlbumByArtist?";
    protected final String categoryMenuUrl = baseUrl + "/ContentServiceWS/CategoryExInfo/getCategoryMenu?";
    protected final String categoryStationUrl = baseUrl + "/ContentServiceWS/CategoryExInfo/getCategoryStation?";
    protected final String categoryStationExUrl = baseUrl + "/ContentServiceWS/CategoryExInfo/getCategoryStationEx?";
    protected final String categoryStationItemUrl = baseUrl + "/ContentServiceWS/CategoryExInfo/getCategoryStationItem?";
    protected final String categoryItemUrl = baseUrl + "/ContentServiceWS/CategoryExInfo/getCategoryItem?";
    protected final String categoryNodelistUrl = baseUrl + "/ContentServiceWS/CategoryExInfo/getCategoryNodelist?";
    protected final String categoryKvUrl = baseUrl + "/ContentServiceWS/CategoryExInfo/getCategoryKV?";
    protected final String categoryKvItemUrl = baseUrl + "/ContentServiceWS/CategoryExInfo/getCategoryKVItem?";
    protected final String categoryStationGenreUrl = baseUrl + "/ContentServiceWS/CategoryExInfo/getCategoryStationGenre?"; //电台风格分类
    /**
     * The subitemtype value is fixed and the address ends at "itemid=". A caller appends the raw
     * item id value, not a full key=value pair.
     */
    public final String lyricUrl = baseUrl + "/ContentServiceWS/ContentFileInfo/getLyricURL?subitemtype=LRC-LRC&itemid=";
    protected final String categoryRmdRadioUrl = baseUrl + "/ContentServiceWS/CategoryExInfo/getCategoryRmdRadio?"; //推荐电台


    protected final String shareSongUrl = baseUrl + "/ContentServiceWS/ShareInfo/shareSong?";

    /** ItemInfo */
    protected final String itemInfoByNameUrl = baseUrl + "/ContentServiceWS/ItemInfo/getItemInfoByName?";
    protected final String searchItemUrl = baseUrl + "/ContentServiceWS/ItemSearch/searchItem?";
    protected final String searchItemPinyinUrl = baseUrl + "/ContentServiceWS/ItemSearch/searchItemPinyin?";
    protected final String predictSearchItemUrl = baseUrl + "/ContentServiceWS/ItemSearch/predictsearchItem?";
    protected final String searchArtistUrl = baseUrl + "/ContentServiceWS/ArtistSearch/searchArtist?";
    protected final String searchAlbumUrl = baseUrl + "/ContentServiceWS/AlbumSearch/searchAlbum?";
    protected final String searchPlaylistUrl = baseUrl + "/ContentServiceWS/PlaylistSearch/searchPlaylist?";//歌单搜索

    protected final String itemInfoByNameAltUrl = baseUrl + "/ContentServiceWS/ItemInfo/getItemInfoByName?";
    protected final String artistInfoUrl = baseUrl + "/ContentServiceWS/ArtistInfo/getArtistInfo?";
    protected final String albumInfoUrl = baseUrl + "/ContentServiceWS/AlbumInfo/getAlbumInfo?";

    /** AggregateSearch */
    protected final String aggregateSearchUrl = baseUrl + "/ContentServiceWS/AggregateSearch/aggregateSearch?";
    protected final String aggregateSearchExUrl = baseUrl + "/ContentServiceWS/AggregateSearch/aggregateSearchEx?";//聚合搜索
    protected final String predictAggregateSearchUrl = baseUrl + "/ContentServiceWS/AggregateSearch/predictAggregateSearch?"; //预测聚合搜索

    protected final String albumInfoAltUrl = baseUrl + "/ContentServiceWS/AlbumInfo/getAlbumInfo?";
    protected final String albumItemBySubItemTypePagedUrl = baseUrl + "/ContentServiceWS/ItemInfo/getAlbumItemBySubItemTypePaged?";
    protected final String artistInfoFilteredUrl = baseUrl + "/ContentServiceWS/ArtistInfo/getArtistInfoFiltered?";
    protected final String artistAlbumUrl = baseUrl + "/ContentServiceWS/AlbumInfo/getArtistAlbum?";
    protected final String artistItemBySubItemTypePagedUrl = baseUrl + "/ContentServiceWS/ItemInfo/getArtistItemBySubItemTypePaged?";
    protected final String artistInfoAltUrl = baseUrl + "/ContentServiceWS/ArtistInfo/getArtistInfo?";

    /** ItemInfoEx */
    public final String itemInfoUrl = baseUrl + "/ContentServiceWS/ItemInfo/getItemInfo?";
    public final String itemInfoExUrl = baseUrl + "/ContentServiceWS/ItemInfo/getItemInfoEx?";

    protected final String playListByLibraryIdUrl = baseUrl + "/ContentServiceWS/PlayList/getPlayListByLibraryID?";
    protected final String playListItemUrl = baseUrl + "/ContentServiceWS/PlayList/getPlayListItem?";
    protected final String categoryItemListUrl = baseUrl + "/ContentServiceWS/CategoryExInfo/getCategoryItem?";
    protected final String addPlayListUrl = baseUrl + "/ContentServiceWS/PlayList/addPlayList?";
    protected final String deletePlayListUrl = baseUrl + "/ContentServiceWS/PlayList/deletePlayList?";
    protected final String updatePlayListInfoUrl = baseUrl + "/ContentServiceWS/PlayList/updatePlayListInfo?";
    protected final String addItemsToPlayListUrl = baseUrl + "/ContentServiceWS/PlayList/addItemsToPlayList?";
    protected final String deletePlayListItemsUrl = baseUrl + "/ContentServiceWS/PlayList/deletePlayListItems?";
    protected final String requestDownloadUrl = baseUrl + "/StreamingAndDownloadWS/requestDownload?";
    protected final String confirmDownloadUrl = baseUrl + "/StreamingAndDownloadWS/confirmDownload?";
    protected final String gnRegisterUserUrl = baseUrl + "/ContentServiceWS/Recommend/gnRegisterUser?";
    protected final String gnCreateRadioUrl = baseUrl + "/ContentServiceWS/Recommend/gnCreateRadio?";
    protected final String gnTuningRadioUrl = baseUrl + "/ContentServiceWS/Recommend/gnTuningRadio?";
    protected final String gnLookAheadUrl = baseUrl + "/ContentServiceWS/Recommend/gnLookAhead?";
    protected final String gnReportEventUrl = baseUrl + "/ContentServiceWS/Recommend/gnReportEvent?";
    protected final String gnRecommandUrl = baseUrl + "/ContentServiceWS/Recommend/gnRecommand?";
    public final String logoutUrl = baseUrl + "/ContentServiceWS/SSO/logout?";
    public final String partnerUidLoginUrl = baseUrl + "/ContentServiceWS/SSO/userLogingByPartnerUID?";
    public final String lxTicketLoginUrl = baseUrl + "/ContentServiceWS/SSO/userLoginByLXTicket?";

    /** Behavior */
    protected final String addBehaviorUrl = baseUrl + "/ContentServiceWS/Behavior/addBehavior?";
    protected final String getBehaviorUrl = baseUrl + "/ContentServiceWS/Behavior/getBehavior?";

    protected final String addLikeUrl = baseUrl + "/ContentServiceWS/Behavior/addLike?";
    protected final String addFavouriteUrl = baseUrl + "/ContentServiceWS/Behavior/addFavourite?";
    protected final String getFavouriteUrl = baseUrl + "/ContentServiceWS/Behavior/getFavourite?";
    protected final String getFavouriteAltUrl = baseUrl + "/ContentServiceWS/Behavior/getFavourite?";
    protected final String getFavouriteAlt2Url = baseUrl + "/ContentServiceWS/Behavior/getFavourite?";
    protected final String getFavouriteAlt3Url = baseUrl + "/ContentServiceWS/Behavior/getFavourite?";
    protected final String deleteFavouriteUrl = baseUrl + "/ContentServiceWS/Behavior/deleteFavourite?";
    protected final String isFavouriteUrl = baseUrl + "/ContentServiceWS/Behavior/isFavourite?";
    protected final String tirCreateRadioUrl = baseUrl + "/ContentServiceWS/Recommend/TirCreateRadio?";
    protected final String tirReportEventUrl = baseUrl + "/ContentServiceWS/Recommend/TirReportEvent?";
    protected final String tirDailyRcmdSongListUrl = baseUrl + "/ContentServiceWS/Recommend/TirDailyRcmdSongList?";
    protected final String tirGuessYouRadioUrl = baseUrl + "/ContentServiceWS/Recommend/TirGuessYouRadio?";

    // stats api
    public final String reportSongsUrl = statsBaseUrl + "/tango-station/report/reportSongs?";
    /**
     * Not derived from any base host, so it stays the same in test and production modes. The three
     * brace placeholders are filled by buildArtistImageUrl.
     */
    public final String artistImageZipUrlTemplate = "http://image.musicservice.example/singer/artists_{area}_{genre}_{sex}"
            + ".zip";

    // order api  - Member
    protected final String memberOrderUrl = orderBaseUrl + "/tango-station/memberOrder/getMemberOrder?";
    /**
     * Built on orderBaseUrl rather than baseUrl, so it moves to the order host when the test flag
     * changes.
     */
    protected final String csPurchaseHistoryUrl = orderBaseUrl + "/tango-station/purchaseall/getCSPurchaseHistory?";

    protected final String categoryGroupUrl = baseUrl + "/ContentServiceWS/CategoryExInfo/getCategoryGroup?";
    protected final String categoryMenuAltUrl = baseUrl + "/ContentServiceWS/CategoryExInfo/getCategoryMenu?";

    // music packs
    protected final String musicpacksUrl = baseUrl + "/ContentServiceWS/MusicpackInfo/getMusicpacks?";
    protected final String subMusicpacksUrl = baseUrl + "/ContentServiceWS/MusicpackInfo/getSubMusicpacks?";
    protected final String subMusicpackItemsUrl = baseUrl + "/ContentServiceWS/MusicpackInfo/getSubMusicpackItems?";
    protected final String subMusicpackItemUrlUrl = baseUrl + "/ContentServiceWS/MusicpackInfo/getSubMusicpackItemUrl?";

    // music pack order
    protected final String placeMusicpackOrderUrl = orderBaseUrl + "/atorder/musicpack/placeMusicpackOrder?";
    /**
     * Music-pack ordering also goes to orderBaseUrl, while the music-pack content paths above go
     * to baseUrl.
     */
    protected final String musicpacksByPurchaseHistoryUrl = orderBaseUrl + "/atorder/musicpack/getMusicpacksByPurchaseHistory?";

    // singleton method
    public static ApiUrls getInstance() {
        // Fast path without locking. The volatile field ensures that a non-null reference points
        // to a fully built instance, with every final URL already set.
        if (null != instance) {
            return instance;
        }

        ApiUrls created;
        // The second null check inside the class lock stops two threads that both saw null from
        // each building an instance.
        synchronized (ApiUrls.class) {
            if (null == instance) {
                instance = new ApiUrls();
            }
            // The instance is copied into a local while the lock is still held. If clearInstance
            // runs after the block, this call still returns the non-null instance it found or
            // created.
            created = instance;
        }

        return created;
    }

    /**
     * Drops the cached instance so the next getInstance() rebuilds every URL from the current
     * SDKEngine test flag. References that callers already hold keep their old final values.
     */
    public static void clearInstance() {
        instance = null;
    }

    /**
     * Each placeholder is replaced by plain text substitution. For example, sex "1", area "2" and
     * genre "3" turn the file name into artists_2_3_1.zip. A null argument makes String.replace
     * throw NullPointerException.
     */
    public final String buildArtistImageUrl(String sex, String area, String genre) {
        return artistImageZipUrlTemplate.replace("{sex}", sex).replace("{area}", area).replace
                ("{genre}", genre);
    }

    /**
     * Static, so its position at the end of the class does not affect the instance-field
     * initialization order. It is volatile for the double-checked locking in getInstance().
     */
    private static volatile ApiUrls instance;

}
