/*
 * Wraps a Bitmap with a count of the image views currently showing it, so the bitmap is freed only
 * after the last view lets go. renderTo stores the Image as a view tag, releasing whatever Image
 * the view held before and counting the new one; recycle marks the bitmap for freeing and frees it
 * at once only when no view holds it, otherwise a later release retries. An Image can also be
 * resized into a new Image, saved to a file, and passed through a Parcel with its count and state.
 */
package com.ixderex.music.manager;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixderex.music.Re;
import com.ixderex.utils.ImageUtil;
import com.ixderex.utils.LogUtil;
import com.ixderex.utils.TextUtil;

public class Image
implements Parcelable {
    private static final String TAG = "ImageClass";
    private Bitmap mBitmap;
    /**
     * Number of views tagged with this Image; -1 after finalize, which makes renderTo refuse.
     */
    private int mReferenceCount;
    private String mDigest;
    private boolean mRecycled;
    /**
     * Set by recycle so the bitmap is freed by whichever release brings the count to zero.
     */
    private boolean mNeedRecycle;

    private Image(Bitmap bitmap, String key) {
        this.mBitmap = bitmap;
        this.mDigest = key;
    }

    private Image(Bitmap bitmap) {
        this.mBitmap = bitmap;
    }

    /**
     * Returns null for a null or already recycled bitmap, so callers must check the result; the
     * key becomes the digest, which stays null for the one-argument form.
     */
    public static Image create(Bitmap bitmap, String key) {
        if (bitmap == null || bitmap.isRecycled()) return null;
        return new Image(bitmap, key);
    }

    public static Image create(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) return null;
        return new Image(bitmap);
    }

    public String getDigest() {
        return this.mDigest;
    }

    public synchronized void renderTo(ImageView imageView) {
        this.renderTo(imageView, Re.id.img_tag);
    }

    public synchronized void renderTo(ImageView imageView, int tag) {
        LogUtil.d("ImageClass", " iv == null : " + (imageView == null));
        LogUtil.d("ImageClass", " mReferenceCount < 0 : " + (this.mReferenceCount < 0));
        LogUtil.d("ImageClass", " mRecycled : " + this.mRecycled);
        // A finalized (count -1) or recycled Image draws nothing, leaving the view as it was.
        if (imageView == null || this.mReferenceCount < 0 || this.mRecycled) {
            return;
        }
        Image oldImage = this.getTagImage(imageView, tag);
        LogUtil.d("ImageClass", this.mBitmap + " renderTo : " + imageView);
        // The view already holds this Image, so the bitmap is set again but the count is not
        // raised a second time.
        if (oldImage == this) {
            LogUtil.d("ImageClass", "already rendered : " + oldImage);
            imageView.setImageBitmap(this.mBitmap);
            return;
        }
        if (oldImage != null) {
            // The view's previous Image loses one reference, which may free its bitmap if it was
            // already asked to recycle.
            oldImage.release();
        }
        imageView.setImageBitmap(this.mBitmap);
        // setTag with an int key requires an application resource id, so tag must be one such as
        // Re.id.img_tag.
        imageView.setTag(tag, this);
        LogUtil.d("ImageClass", "render mReferenceCount = " + ++this.mReferenceCount + " " + this.mBitmap);
    }

    public synchronized void renderToListView(ViewGroup parent, Object tag) {
        if (parent == null || tag == null) {
            return;
        }
        // findViewWithTag searches parent and its descendants for a view whose tag equals the
        // given object; a missing or non-image view gives null, and renderTo then does nothing.
        ImageView imageView = this.getImageViewByTag(parent, tag);
        this.renderTo(imageView, Re.id.img_tag);
    }

    public synchronized void renderToListView(ViewGroup parent, Object viewTag, int imgTag) {
        if (parent == null || viewTag == null) {
            return;
        }
        ImageView imageView = this.getImageViewByTag(parent, viewTag);
        this.renderTo(imageView, imgTag);
    }

    public Image revise(int width, int height, int degress, boolean leftRight, boolean upDown, boolean keepAspectRatio) {
        LogUtil.d("ImageClass", "revise (mBitmap == null) : " + (this.mBitmap == null));
        if (this.mBitmap != null) {
            LogUtil.d("ImageClass", "revise mBitmap.isRecycled() : " + this.mBitmap.isRecycled());
        }
        if (this.mBitmap != null && !this.mBitmap.isRecycled()) {
            LogUtil.d("ImageClass", "revise to width : " + width + " height : " + height);
            Bitmap outBitmap = ImageUtil.revise(this.mBitmap, width, height, degress, leftRight, upDown, keepAspectRatio);
            // If ImageUtil.revise handed back this same Bitmap object, it goes through
            // ImageUtil.copy before wrapping; Image.create still returns null for a null or
            // recycled result.
            if (outBitmap == this.mBitmap) {
                outBitmap = ImageUtil.copy(this.mBitmap);
            }
            return Image.create(outBitmap);
        }
        return null;
    }

    public int getWidth() {
        if (this.mBitmap != null && !this.mBitmap.isRecycled()) {
            return this.mBitmap.getWidth();
        }
        return 0;
    }

    public int getHeight() {
        if (this.mBitmap != null && !this.mBitmap.isRecycled()) {
            return this.mBitmap.getHeight();
        }
        return 0;
    }

    public void save(String path) {
        if (this.mBitmap == null || this.mBitmap.isRecycled() || TextUtil.isEmpty(path)) {
            return;
        }
        ImageUtil.writeToFile(this.mBitmap, path, 80, false);
    }

    public synchronized void release() {
        // The count stays at zero on extra release calls instead of going negative.
        if (this.mReferenceCount > 0) {
            --this.mReferenceCount;
        }
        // Example: two views show the image (count 2) and recycle defers; the first release leaves
        // count 1 and defers again, the second brings it to 0 and the bitmap is cleared.
        if (this.mNeedRecycle) {
            this.recycle();
        }
        LogUtil.d("ImageClass", "release mReferenceCount = " + this.mReferenceCount + " " + this.mBitmap);
    }

    public synchronized void recycle() {
        this.mNeedRecycle = true;
        if (this.mReferenceCount <= 0 && this.mBitmap != null) {
            ImageUtil.clear(this.mBitmap);
            this.mRecycled = true;
        }
        LogUtil.d("ImageClass", " recycle mReferenceCount = " + this.mReferenceCount + " " + this.mBitmap);
    }

    private Image getTagImage(ImageView iv, int imgTag) {
        if (iv == null) {
            return null;
        }
        Object tagObj = iv.getTag(imgTag);
        if (tagObj == null) {
            return null;
        }
        Image image = null;
        try {
            // A tag of another type makes the cast fail; the exception is printed and null
            // returned, so the view is treated as holding no Image.
            image = (Image)tagObj;
        }
        catch (ClassCastException cce) {
            cce.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return image;
    }

    private ImageView getImageViewByTag(ViewGroup parent, Object tag) {
        if (parent == null || tag == null) {
            return null;
        }
        ImageView imageView = null;
        try {
            imageView = (ImageView)parent.findViewWithTag(tag);
        }
        catch (ClassCastException cce) {
            cce.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return imageView;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Field order here must match createFromParcel: digest, count, recycled flag, bitmap;
     * mNeedRecycle is not written, so a restored Image starts without a pending recycle.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mDigest);
        dest.writeInt(this.mReferenceCount);
        dest.writeInt(this.mRecycled ? 1 : 0);
        dest.writeParcelable(this.mBitmap, flags);
    }

    @Override
    protected void finalize() throws Throwable {
        // Frees the bitmap even if views still show it, and sets the count to -1 so any later
        // renderTo is refused.
        ImageUtil.clear(this.mBitmap);
        this.mReferenceCount = -1;
        this.mRecycled = true;
        super.finalize();
    }

    public Bitmap getBitmap() {
        return this.mBitmap;
    }

    public boolean isRecycled() {
        return this.mRecycled;
    }

    public static final Parcelable.Creator<Image> CREATOR = new Parcelable.Creator<Image>(){

        public Image createFromParcel(Parcel in) {
            String digest = in.readString();
            int refCount = in.readInt();
            boolean recycled = in.readInt() == 1;
            Bitmap b = (Bitmap)in.readParcelable(Image.class.getClassLoader());
            // create returns null when the read bitmap is null or recycled, so the result may be
            // null, and then count and flag are not restored.
            Image image = Image.create(b, digest);
            if (image != null) {
                image.mReferenceCount = refCount;
                image.mRecycled = recycled;
            }
            return image;
        }

        public Image[] newArray(int size) {
            return new Image[size];
        }

    };

}
