package games.my.mrgs;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * What to share: a title for the chooser, a subject, a text, e-mail recipients and files.
 */
public final class MRGSShareOptions implements Parcelable {
    private String title;
    private String subject;
    private String text;
    private final List<String> emailRecipients = new ArrayList<>();
    private final List<String> files = new ArrayList<>();

    public MRGSShareOptions() {
    }

    private MRGSShareOptions(Parcel in) {
        title = in.readString();
        subject = in.readString();
        text = in.readString();
        in.readStringList(emailRecipients);
        in.readStringList(files);
    }

    @Nullable
    public String getTitle() {
        return title;
    }

    public MRGSShareOptions setTitle(@Nullable String title) {
        this.title = title;
        return this;
    }

    @Nullable
    public String getSubject() {
        return subject;
    }

    public MRGSShareOptions setSubject(@Nullable String subject) {
        this.subject = subject;
        return this;
    }

    @Nullable
    public String getText() {
        return text;
    }

    public MRGSShareOptions setText(@Nullable String text) {
        this.text = text;
        return this;
    }

    @NonNull
    public List<String> getEmailRecipients() {
        return emailRecipients;
    }

    public MRGSShareOptions addEmailRecipient(@NonNull String email) {
        emailRecipients.add(email);
        return this;
    }

    /**
     * Paths of files that the app's FileProvider exposes.
     */
    @NonNull
    public List<String> getFiles() {
        return files;
    }

    public MRGSShareOptions addFile(@NonNull String filePath) {
        files.add(filePath);
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(subject);
        dest.writeString(text);
        dest.writeStringList(emailRecipients);
        dest.writeStringList(files);
    }

    public static final Creator<MRGSShareOptions> CREATOR = new Creator<MRGSShareOptions>() {
        @Override
        public MRGSShareOptions createFromParcel(Parcel in) {
            return new MRGSShareOptions(in);
        }

        @Override
        public MRGSShareOptions[] newArray(int size) {
            return new MRGSShareOptions[size];
        }
    };
}
