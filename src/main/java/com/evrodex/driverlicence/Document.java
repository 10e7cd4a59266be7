/*
 * Holds one document's id, name, image and thumbnail URIs and upload time, and passes through a
 * Parcel so it can survive activity recreation. save and delete go through the DBHelper singleton,
 * choosing insert or update by whether id is still 0. delete also removes both image files. The
 * bound activity is not parceled, so a restored Document needs setDocActivity before save, delete
 * or getType.
 */
package com.evrodex.driverlicence;

import android.app.Activity;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

public class Document implements Parcelable {
    /**
     * 0 means never saved; save replaces it with the inserted row id.
     */
    private int id = 0;
    private String name = null;
    private Uri imageUri = null;
    private Uri thumbnailUri = null;
    private long uploadedTimestamp = 0;
    private Activity docActivity = null;

    public Document(Activity anActivity) {
        docActivity = anActivity;
    }

    /**
     * Reads the fields in the order writeToParcel writes them, with null URI strings staying null;
     * docActivity is left null.
     */
    private Document(Parcel in) {
        id = in.readInt();
        name = in.readString();
        String image = in.readString();
        imageUri = image == null ? null : Uri.parse(image);
        String thumbnail = in.readString();
        thumbnailUri = thumbnail == null ? null : Uri.parse(thumbnail);
        uploadedTimestamp = in.readLong();
    }
    
    public void setDocActivity(Activity anActivity) {
        docActivity = anActivity;
    }

    public String getTitle() {
        return name;
    }

    public void setName(String title) {
        this.name = title;
    }

    /**
     * Returns only the URI's path component, which DBHelper stores and File operations use.
     */
    public String getImagePath() {
        if (imageUri == null) {
            return null;
        }
        return imageUri.getPath();
    }

    public Uri getImageUri() {
        return imageUri;
    }

    public void setImageUri(Uri imageUri) {
        this.imageUri = imageUri;
    }

    public String getThumbnailPath() {
        if (thumbnailUri == null) {
            return null;
        }
        return thumbnailUri.getPath();
    }

    public String getType() {
        return Utils.getMimeType(docActivity, getImageUri());
    }

    /**
     * Requires an image URI; returns the image file's last path segment, which DocumentFragment
     * uses to build the share URI.
     */
    public String getFileName() {
        File imageFile = new File(getImageUri().getPath());
        return imageFile.getName();
    }

    public void setThumbnailUri(Uri thumbnailUri) {
        this.thumbnailUri = thumbnailUri;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public long getUploadedTimestamp() {
        return uploadedTimestamp;
    }

    public void setUploadedTimestamp(long uploadedTimestamp) {
        this.uploadedTimestamp = uploadedTimestamp;
    }

    public static final Parcelable.Creator<Document> CREATOR = new Parcelable.Creator<Document>() {
        public Document createFromParcel(Parcel in) {
            return new Document(in);
        }

        public Document[] newArray(int size) {
            return new Document[size];
        }
    };

    /**
     * With id 0, this stamps the upload time, inserts a new row and takes its id. Any other id
     * updates the existing row.
     */
    public void save() {
        DBHelper db = DBHelper.get(docActivity);

        if (id == 0) {
            this.setUploadedTimestamp(System.currentTimeMillis());
            // The long row id is narrowed to int and kept, so the next save takes the update
            // branch.
            id = (int) db.insertDocument(this);
        } else {
            db.updateDocument(this);
        }
    }

    /**
     * Deletes the image and thumbnail files when set, then the row; File.delete results are
     * ignored, so a missing file does not stop the row removal.
     */
    public void delete() {
        DBHelper db = DBHelper.get(docActivity);

        if (getImageUri() != null) {
            File documentImage = new File(getImageUri().getPath());
            documentImage.delete();
        }

        if (getThumbnailPath() != null) {
            File thumbnailImage = new File(getThumbnailPath());
            thumbnailImage.delete();
        }

        db.deleteDocument(this);
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Writes absent URIs as null strings.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(id);
        out.writeString(name);
        out.writeString(imageUri == null ? null : imageUri.toString());
        out.writeString(thumbnailUri == null ? null : thumbnailUri.toString());
        out.writeLong(uploadedTimestamp);
    }
}
