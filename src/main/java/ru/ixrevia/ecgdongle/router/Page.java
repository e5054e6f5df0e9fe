/*
 * Parcelable navigation target. BasePage holds the page id, flag and extra, and this class adds a
 * research id, an optional StartScanningConfig, two int args, a string arg and a remove-to-tag
 * instruction. Static factories and PageRouter build pages; toIntent and fromIntent carry them to
 * MainActivityEcgStick under the "ecg.page" extra. toJson and the JSON constructor persist pages
 * that have no scanning config. Equality adds only the research id and scanning config to
 * BasePage's check, and matches relies on that.
 */
package ru.ixrevia.ecgdongle.router;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import navigation.BasePage;
import ru.ixrevia.common.model.Research;
import ru.ixrevia.ecgdongle.MainActivityEcgStick;
import ru.ixrevia.ecgdongle.model.StartScanningConfig;

/**
 * UI page identifier. Page names for the local page ids can be retrieved with {@link #tagName(int)}.
 */
public class Page extends BasePage implements Parcelable {

    public static final Creator<Page> CREATOR = new Creator<Page>() {
        @Override
        public Page createFromParcel(Parcel in) {
            return new Page(in);
        }

        @Override
        public Page[] newArray(int size) {
            return new Page[size];
        }
    };
    public final int researchId;
    public final StartScanningConfig startScanningConfig;
    private final int arg1;
    private final int arg2;
    private final String stringArg;
    private String removeToTag;
    private boolean removeToTagInclusive;

    /**
     * Page 19 (STICK_RESEARCH) carrying the configuration to scan with; PageRouter shows it to
     * start a scan.
     */
    public Page(StartScanningConfig scanningConfig) {
        super(19);
        this.startScanningConfig = scanningConfig;
        this.researchId = 0;
        this.arg1 = 0;
        this.arg2 = 0;
        this.stringArg = null;
    }

    /**
     * Ids without a name fall back to "PAGE_TAG" plus the id; for example, 30 gives PAGE_TAG30.
     */
    public static String tagName(int pageId) {
        switch (pageId) {
            case 20:
                return "SEND_STICK_RESEARCH";
            case 22:
                return "PAY_WITH_GPLAY";
            case 25:
                return "INFO";
            case 24:
                return "NO_DONGLE_HELP";
            case 21:
                return "VIEW_LATEST_RESEARCH";
            case 18:
                return "WAIT_FOR_USB_STICK";
            case 19:
                return "STICK_RESEARCH";
            case 23:
                return "INSTRUCTIONS";
            default:
                return "PAGE_TAG" + pageId;
        }
    }

    public static Page infoPage() {
        return new Page(25);
    }

    /**
     * Page 20 (SEND_STICK_RESEARCH); research must be non-null because its id is read.
     */
    public static Page forResearch(Research research, StartScanningConfig scanningConfig) {
        return new Page(20, research, scanningConfig);
    }

    public static Page waitForUsbStick() {
        // Returns a new instance on each call, with FLAG_REUSABLE added on top of the default
        // flags.
        return new Page(18).withDefaultFlags().withFlag(FLAG_REUSABLE);
    }

    public static Page fromIntent(Intent intent) {
        // Returns null for a null intent or for one without the "ecg.page" extra.
        if (intent == null) {
            return null;
        }
        if (intent.hasExtra("ecg.page")) {
            return intent.getParcelableExtra("ecg.page");
        }
        return null;
    }

    public Intent toIntent(Context context) {
        Intent intent = new Intent(context, MainActivityEcgStick.class);
        intent.putExtra("ecg.page", this);
        return intent;
    }

    public boolean matches(Intent intent) {
        Page other = fromIntent(intent);
        // A null intent or a missing extra gives false, because equals rejects null.
        return this.equals(other);
    }

    public boolean isRemoveToTagInclusive() {
        return removeToTagInclusive;
    }

    public boolean hasFlag256() {
        return hasFlag(256);
    }

    public Page withDefaultFlags() {
        super.setDefaultFlags();
        return this;
    }

    public Page withFlag(int flag) {
        super.addFlag(flag);
        return this;
    }

    public Page withArg(int arg) {
        super.setArg(arg);
        return this;
    }

    public Page withRemoveToTag(String tag) {
        removeToTag = tag;
        return this;
    }

    public Page setRemoveToTagInclusive(boolean val) {
        removeToTagInclusive = val;
        return this;
    }

    public Page withFlag256() {
        return withFlag(256);
    }

    public JSONObject toJson() {
        // Pages with a scanning config return null because the config is not serialized.
        // removeToTag, its inclusive flag and extra are not written either, so they do not survive
        // a JSON round trip.
        if (startScanningConfig != null) {
            return null;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("p", pageId);
            json.put("f", flag);
            json.put("a1", arg1);
            json.put("a2", arg2);
            // A null stringArg leaves no "s1" key, which the JSON constructor reads back as null
            // through isNull.
            json.put("s1", stringArg);
            // "r" is written only when nonzero; the JSON constructor defaults a missing "r" to 0.
            if (researchId != 0) {
                json.put("r", researchId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Page)) return false;
        // Beyond BasePage's check, only the research id and scanning config are compared; args,
        // stringArg and the remove-to-tag settings are ignored.
        if (!super.equals(o)) return false;

        Page page = (Page) o;

        if (researchId != page.researchId) return false;
        return startScanningConfig != null ? startScanningConfig.equals(page.startScanningConfig) : page.startScanningConfig == null;
    }

    @Override
    public int hashCode() {
        int result = startScanningConfig != null ? startScanningConfig.hashCode() : 0;
        result = 31 * result + researchId;
        return result;
    }

    @Override
    public String toString() {
        return "Page{" +
                "startScanningConfig=" + startScanningConfig +
                ", researchId=" + researchId +
                ", removeToTag='" + removeToTag + '\'' +
                ", removeToTagInclusive=" + removeToTagInclusive +
                ", page=" + pageId +
                ", flag=" + flag +
                ", arg1=" + arg1 +
                ", arg2=" + arg2 +
                ", stringArg=" + stringArg +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getRemoveToTag() {
        return removeToTag;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor field by field, so adding a field
        // means changing both methods.
        dest.writeInt(pageId);
        dest.writeInt(flag);
        dest.writeInt(extra);
        dest.writeString(removeToTag);
        dest.writeByte((byte) (removeToTagInclusive ? 1 : 0));
        dest.writeInt(researchId);
        dest.writeParcelable(startScanningConfig, flags);
        dest.writeInt(arg1);
        dest.writeInt(arg2);
        dest.writeString(stringArg);
    }

    public String getTagName() {
        return tagName(pageId);
    }

    protected Page(int pageId, Research research, StartScanningConfig scanningConfig) {
        super(pageId);
        researchId = research.getId();
        startScanningConfig = scanningConfig;
        this.arg1 = 0;
        this.arg2 = 0;
        this.stringArg = null;
    }

    protected Page(Parcel in) {
        // Reads fields in writeToParcel's order; flag and extra are assigned after super because
        // BasePage's constructor here takes only the id.
        super(in.readInt());
        flag = in.readInt();
        extra = in.readInt();
        removeToTag = in.readString();
        removeToTagInclusive = in.readByte() != 0;
        researchId = in.readInt();
        startScanningConfig = in.readParcelable(getClass().getClassLoader());
        this.arg1 = in.readInt();
        this.arg2 = in.readInt();
        this.stringArg = in.readString();
    }

    public Page(int pageId) {
        super(pageId);
        this.researchId = 0;
        this.startScanningConfig = null;
        this.arg1 = 0;
        this.arg2 = 0;
        this.stringArg = null;
    }

    public Page(JSONObject json) throws JSONException {
        // "p" is required. flag is overridden only when "f" is present, otherwise it keeps what
        // the BasePage constructor set, and the scanning config is always null.
        super(json.getInt("p"));
        if (json.has("f")) {
            flag = json.getInt("f");
        }
        if (json.has("r")) {
            this.researchId = json.getInt("r");
        } else {
            this.researchId = 0;
        }
        this.startScanningConfig = null;
        this.arg1 = json.optInt("a1", 0);
        this.arg2 = json.optInt("a2", 0);
        this.stringArg = json.isNull("s1") ? null : json.getString("s1");
    }
}
