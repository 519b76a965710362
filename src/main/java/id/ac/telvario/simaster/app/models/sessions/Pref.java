/*
 * Keeps the login session and app flags in one private SharedPreferences file named by PREF_NAME,
 * with a set, get and, for most keys, clear method per key. Every setter and clear commits at
 * once, so a value is on disk before the call returns and any other Pref built on the same context
 * reads it. Getters return "" for missing strings and 0 for missing ints, so callers cannot tell
 * an unset key from a stored empty or zero value. logOut removes the session keys but leaves the
 * intro flag, so the intro state survives a logout.
 */
package id.ac.telvario.simaster.app.models.sessions;

import android.content.Context;
import android.content.SharedPreferences;

public class Pref {

    /**
     * Both fields are created once in the constructor; the single editor is reused by every write,
     * and each write is followed by its own commit.
     */
    SharedPreferences pref;
    SharedPreferences.Editor editor;
    Context context;
    private static final String PREF_NAME = "SIMASTER";
    private static final String MENU = "list_menu";
    private static final String GROUP = "group_menu";
    private static final String UGROUP = "user_group_nama";
    private static final String UNAME = "user_nama_lengkap";
    private static final String UTYPE = "user_tipe_nomor";
    private static final String BEARER = "bearer";
    private static final String LOGIN = "login";
    private static final String FIREBASE = "firebase";
    private static final String FIREBASE_ = "firebase_";
    private static final String INTRO = "intro";
    private static final String NOTIF = "notif";
    private static final String UIMG = "user_img";
    private static final String GPS_CHECKPOINT = "gps_checkpoint_list";
    private static final String URLWEBVIEW = "url_webview";

    public Pref(Context context) {
        this.context = context;
        // MODE_PRIVATE limits the file to this app; every Pref instance with the same name shares
        // the same stored data.
        pref = this.context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        editor = pref.edit();
    }

    /**
     * Each clear commits on its own, so a logout makes twelve separate synchronous writes; their
     * order does not matter because no key depends on another. INTRO is not removed, so a user who
     * saw the intro does not see it again after logging out.
     */
    public void logOut() {
        clearNotif();
        clearFirebase();
        clearLogin();
        clearBearer();
        clearGroup();
        clearImg();
        clearGroupMenu();
        clearMenu();
        clearName();
        clearGpsCheckPoint();
        clearType();
        clearUrl();
    }

    public void setIntro(boolean val) {
        editor.putBoolean(INTRO, val);
        // commit writes synchronously on the calling thread and its boolean result is ignored
        // here, as in every setter below.
        editor.commit();
    }

    public boolean isIntro() {
        return pref.getBoolean(INTRO, false);
    }

    public void setBearer(String val) {
        editor.putString(BEARER, val);
        editor.commit();
    }

    public void clearBearer() {
        editor.remove(BEARER);
        editor.commit();
    }

    public String getBearer() {
        // An empty string means no token is stored, whether the user never logged in or logOut
        // ran; callers that put it in a URL then send an empty session id.
        return pref.getString(BEARER, "");
    }

    public void setName(String val) {
        editor.putString(UNAME, val);
        editor.commit();
    }

    public void clearName() {
        editor.remove(UNAME);
        editor.commit();
    }

    public String getName() {
        return pref.getString(UNAME, "");
    }

    public void setGroup(String val) {
        editor.putString(UGROUP, val);
        editor.commit();
    }

    public void clearGroup() {
        editor.remove(UGROUP);
        editor.commit();
    }

    public String getGroup() {
        return pref.getString(UGROUP, "");
    }

    public void setType(String val) {
        editor.putString(UTYPE, val);
        editor.commit();
    }

    public void clearType() {
        editor.remove(UTYPE);
        editor.commit();
    }

    public String getType() {
        return pref.getString(UTYPE, "");
    }

    /**
     * The group menu is stored under the "group_menu" key; PresensiFragment sends it as
     * groupMenu.
     */
    public void setGroupMenu(String val) {
        editor.putString(GROUP, val);
        editor.commit();
    }

    public void clearGroupMenu() {
        editor.remove(GROUP);
        editor.commit();
    }

    public String getGroupMenu() {
        return pref.getString(GROUP, "");
    }

    public void setImg(String val) {
        editor.putString(UIMG, val);
        editor.commit();
    }

    public void clearImg() {
        editor.remove(UIMG);
        editor.commit();
    }

    public String getImg() {
        return pref.getString(UIMG, "");
    }

    public void setMenu(String val) {
        editor.putString(MENU, val);
        editor.commit();
    }

    public void clearMenu() {
        editor.remove(MENU);
        editor.commit();
    }

    public String getMenu() {
        return pref.getString(MENU, "");
    }

    public void setFirebase(String val) {
        editor.putString(FIREBASE, val);
        editor.commit();
    }

    public void clearFirebase() {
        editor.remove(FIREBASE);
        editor.commit();
    }

    public String getFirebase() {
        return pref.getString(FIREBASE, "");
    }

    /**
     * The int is boxed to Integer; 0 is returned when the key is absent or was cleared.
     */
    public Integer getNotif() {
        return pref.getInt(NOTIF, 0);
    }

    /**
     * putInt takes a primitive, so passing null unboxes and throws a NullPointerException before
     * anything is written; setLogin behaves the same.
     */
    public void setNotif(Integer val) {
        editor.putInt(NOTIF, val);
        editor.commit();
    }

    public void clearNotif() {
        editor.remove(NOTIF);
        editor.commit();
    }

    /**
     * Returns 0 both before the first setLogin and after clearLogin or logOut, so 0 works as the
     * logged-out value.
     */
    public Integer getLogin() {
        return pref.getInt(LOGIN, 0);
    }

    public void setLogin(Integer val) {
        editor.putInt(LOGIN, val);
        editor.commit();
    }

    public void clearLogin() {
        editor.remove(LOGIN);
        editor.commit();
    }

    public String getGpsCheckPoint() {
        return pref.getString(GPS_CHECKPOINT, "");
    }

    public void setGpsCheckPoint(String val) {
        editor.putString(GPS_CHECKPOINT, val);
        editor.commit();
    }

    public void clearGpsCheckPoint() {
        editor.remove(GPS_CHECKPOINT);
        editor.commit();
    }

    public String getUrl() {
        return pref.getString(URLWEBVIEW, "");
    }

    public void setUrl(String val) {
        editor.putString(URLWEBVIEW, val);
        editor.commit();
    }

    public void clearUrl() {
        editor.remove(URLWEBVIEW);
        editor.commit();
    }
}
