/*
 * Decodes a landscape's grayscale image into a BitmapTexture off the calling thread and hands the
 * result back through the task's thread controller. doStart and doRetry call load, which starts a
 * thread that runs openLandscape to find the source (content-URI zip, assets, zip file or
 * directory) and then loadBitmaps. loadBitmaps reads the image bounds to choose a sample size,
 * then calls readBitmap, doubling the sample size after each out-of-memory failure. Results are
 * posted back as handleBitmapsThreadSuccess or handleBitmapsThreadError, and doFinish attaches the
 * RsBitmap to the texture. The source flags, zipFile, landscapeDir, sampleSize, bitmap and
 * rsBitmap are fields shared between the background thread and the posted callbacks.
 */
package yo.lib.gl.stage.landscape.photo;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import app.landscape.LandscapeInfo;

import engine.core.DisplayInfo;
import engine.core.LoadStats;

import kit.base.AppHost;
import kit.base.gl.texture.BitmapTexture;

import rs.lib.android.bitmap.BitmapUtil;
import rs.lib.android.bitmap.RsBitmap;
import rs.lib.android.bitmap.TextureUtil;
import rs.lib.mp.ErrorReporter;
import rs.lib.mp.RsError;
import rs.lib.mp.RsRunnable;
import rs.lib.mp.locale.Localization;
import rs.lib.mp.math.MathUtil;
import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.texture.TextureLoadTask;

import yo.lib.utils.ExifUtils;
import yo.lib.utils.IoUtils;

public final class LandscapeGrayscaleTextureLoadTask extends TextureLoadTask {
    private final BitmapTexture bitmapTexture;
    private final LandscapeInfo landscapeInfo;
    private final String fileName;
    /**
     * Upload-ready image built from the decoded bitmap; released under the task name if the task
     * is cancelled or has already failed.
     */
    private RsBitmap rsBitmap;
    /**
     * Downsampling factor used for the current decode attempt; doFinish copies it to the texture.
     */
    private int sampleSize;
    /**
     * Decoded Android bitmap of the current attempt; recycleBitmaps recycles it and clears the
     * field.
     */
    private Bitmap bitmap;
    /**
     * Open archive when the landscape's local path is a file; openInputStream reads entries from
     * it, and loadInBackground closes it after decoding.
     */
    private ZipFile zipFile;
    private boolean isContentUrl;
    private boolean isAssetsUrl;

    /**
     * Lowest sample size allowed; loadBitmaps never picks a smaller one.
     */
    private int startSampleSize;
    /**
     * Directory that holds the image when the local path is not a file; also used by
     * removeBrokenFile.
     */
    private File landscapeDir;

    /**
     * Collects the constructor arguments plus an optional start sample size and copies that value
     * onto each task it creates.
     */
    public static final class Builder extends TextureLoadTask.Builder {
        private final BitmapTexture texture;
        private final LandscapeInfo landscapeInfo;
        private final String fileName;
        private int startSampleSize;

        public Builder(BitmapTexture texture, LandscapeInfo landscapeInfo, String fileName) {
            this.texture = texture;
            this.landscapeInfo = landscapeInfo;
            this.fileName = fileName;
        }

        @Override
        public TextureLoadTask create() {
            LandscapeGrayscaleTextureLoadTask task = 
                    new LandscapeGrayscaleTextureLoadTask(this.texture, this.landscapeInfo, this.fileName);
            task.setStartSampleSize(getStartSampleSize());
            return task;
        }

        public final int getStartSampleSize() {
            return this.startSampleSize;
        }

        public final void setStartSampleSize(int startSampleSize) {
            this.startSampleSize = startSampleSize;
        }
    }

    /**
     * Gives the texture the same name as the task, so releases made under getName() match the
     * texture's name.
     */
    public LandscapeGrayscaleTextureLoadTask(BitmapTexture bitmapTexture, LandscapeInfo landscapeInfo, String fileName) {
        this.bitmapTexture = bitmapTexture;
        this.landscapeInfo = landscapeInfo;
        this.fileName = fileName;
        setTexture(bitmapTexture);
        setName("DepthTextureLoadTask, url=" + landscapeInfo.getLandscapeId() + "/" + fileName);
        bitmapTexture.setName(getName());
        setUserCanRetryAfterError(true);
    }

    private final void load() {
        // The decode itself runs on a new thread so image reads and decoding do not block the
        // caller; a failed check finishes at once with a "file missing" error.
        String path = this.landscapeInfo.getLocalPath() + "/" + this.fileName;
        File file = new File(path);
        if (!file.isFile() || file.exists()) {
            new Thread(new Runnable() {
                public final void run() {
                    LandscapeGrayscaleTextureLoadTask.loadInBackground(LandscapeGrayscaleTextureLoadTask.this);
                }
            }).start();
        } else {
            errorFinish(new RsError("error", "file missing"));
        }
    }

    /**
     * Detects where the landscape lives (content zip, assets, zip file or directory).
     * Returns false when an error has already been reported.
     */
    private final boolean openLandscape() {
        String localPath;
        String landscapeId = this.landscapeInfo.getLandscapeId();
        if (landscapeId == null) {
            throw new IllegalStateException("Required value was null.");
        } else if (LandscapeInfo.isContentId(landscapeId)) {
            this.isContentUrl = true;
        } else if (LandscapeInfo.isAssetsId(landscapeId)) {
            this.isAssetsUrl = true;
        } else {
            try {
                localPath = this.landscapeInfo.getLocalPath();
                if (localPath == null) {
                    throw new IllegalStateException("Required value was null.");
                }
                File file = new File(localPath);
                if (file.isFile()) {
                    if (!file.exists()) {
                        onBitmapsThreadError(new RsError("error", "file NOT found " + localPath));
                        return false;
                    } else {
                        this.zipFile = new ZipFile(file.getAbsolutePath());
                    }
                } else {
                    this.landscapeDir = file;
                }
            } catch (FileNotFoundException e) {
                onBitmapsThreadError(
                        new RsError("error", Localization.translate("Error"), e.getMessage()));
                return false;
            } catch (IOException e) {
                onBitmapsThreadError(
                        new RsError("error", Localization.translate("Error"), e.getMessage()));
                return false;
            }
        }
        return true;
    }

    private final void loadBitmaps() {
        // Reset on every run so a retry does not start from a sample size left by an earlier
        // attempt.
        this.sampleSize = 1;
        InputStream inputStream = null;
        try {
            inputStream = openInputStream(this.fileName);
            if (inputStream == null) {
                onBitmapsThreadError(new RsError("error", "Can't open " + this.fileName));
                return;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds only the image size is read; no pixels are allocated, so the
            // stream is closed and reopened for the real decode.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(inputStream, null, options);
            IoUtils.closeSilently(inputStream);
            int displayWidth = DisplayInfo.getWidth();
            int displayHeight = DisplayInfo.getHeight();
            float width = (float) options.outWidth;
            // The image width is divided by the longer display side. For example, width 4000 on a
            // 1920x1080 display gives floor(4000 / 1920) = 2, which goes through
            // MathUtil.toPowerOfTwo and is then raised to startSampleSize if that is larger.
            float divisor = Math.max(displayWidth, displayHeight);
            this.sampleSize = Math.max(MathUtil.toPowerOfTwo((int) Math.floor((double) 
                    (width / divisor))), this.startSampleSize);
        } catch (IOException e) {
            IoUtils.closeSilently(inputStream);
            onBitmapsThreadError(new RsError("error", Localization.translate("Error"), e.getMessage()));
            return;
        }

        // Doubles the sample size after each out-of-memory failure.
        while (this.sampleSize <= 16) {
            try {
                Bitmap bitmap = readBitmap();
                this.bitmap = bitmap;
                // A null result comes from readBitmap catching an out-of-memory error after a
                // bitmap was already decoded; that case is reported and ends the load rather than
                // retrying.
                if (bitmap == null) {
                    ErrorReporter.setValue("landscapeId", this.landscapeInfo.getLandscapeId());
                    ErrorReporter.report(new IllegalStateException("Can't load landscape image"));
                    onBitmapsThreadError(new RsError("error", "Can't load landscape"));
                    return;
                } else if (bitmap.isRecycled()) {
                    ErrorReporter.setValue("landscapeId", this.landscapeInfo.getLandscapeId());
                    ErrorReporter.setValue("cancelled", isCancelled());
                    ErrorReporter.setValue("disposed", isDisposed());
                    ErrorReporter.report(new IllegalStateException("Bitmap recycled"));
                    return;
                } else {
                    // ALPHA_8 bitmaps use the single-channel texture format; any other config uses
                    // the default format.
                    int format =
                        Bitmap.Config.ALPHA_8 == bitmap.getConfig() ? TextureUtil.INSTANCE.getAlpha8Format() :
                        TextureUtil.INSTANCE.getDefaultFormat();
                    this.rsBitmap = TextureUtil.INSTANCE.createRsBitmap(bitmap, format, getName());
                    break;
                }
            } catch (IOException e) {
                onBitmapsThreadError(new RsError("error", Localization.translate("Error"), 
                        e.getMessage()));
                return;
            } catch (OutOfMemoryError ignored) {
            } finally {
                recycleBitmaps();
            }
            // Reached only after an OutOfMemoryError, because every other path through the try
            // either breaks or returns.
            this.sampleSize *= 2;
        }
        if (this.sampleSize > 16) {
            onBitmapsThreadError(new RsError("error", "Can't load landscape"));
        } else {
            onBitmapsThreadSuccess();
        }
    }

    private final Bitmap readBitmap() throws IOException {
        InputStream inputStream = null;
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = this.sampleSize;
            options.inMutable = true;
            // The stream must support mark/reset so that reading EXIF rotation and then decoding
            // can share one opened stream; otherwise it is wrapped in a BufferedInputStream.
            InputStream rawStream = openInputStream(this.fileName);
            if (rawStream == null) {
                throw new IllegalStateException("Required value was null.");
            } else if (rawStream.markSupported()) {
                inputStream = rawStream;
            } else {
                inputStream = new BufferedInputStream(rawStream);
            }
            int rotation = ExifUtils.getRotation(inputStream);
            // Rewinds to the start so the decoder sees the whole image after the EXIF read.
            inputStream = resetStream(inputStream, this.fileName);
            bitmap = BitmapFactory.decodeStream(inputStream, null, options);

            if (bitmap != null) {
                return BitmapUtil.rotate(bitmap, rotation);
            }
            // A stream that opens but does not decode is treated as a corrupt file; the resulting
            // IOException makes loadBitmaps fail without retrying.
            removeBrokenFile();
            throw new IOException("Can't load photo");
        } catch (OutOfMemoryError e) {
            // The bitmap is non-null here only when memory ran out after decoding, during
            // rotation. That case is cleaned up and returns null. An error during decoding is
            // rethrown so loadBitmaps can retry at a larger sample size.
            if (bitmap != null) {
                bitmap.recycle();
                RsBitmap rsBitmap = this.rsBitmap;
                if (rsBitmap != null) {
                    String name = getName();
                    if (name == null) {
                        throw new IllegalStateException("Required value was null.");
                    }
                    rsBitmap.release(name);
                }
                ErrorReporter.setValue("landscapeId", this.landscapeInfo.getLandscapeId());
                ErrorReporter.report(e);
                return null;
            }
            throw e;
        } finally {
            IoUtils.closeSilently(inputStream);
        }
    }

    private final void recycleBitmaps() {
        Bitmap bitmap = this.bitmap;
        if (bitmap != null) {
            bitmap.recycle();
            this.bitmap = null;
        }
    }

    private final void removeBrokenFile() {
        // Files inside a zip archive cannot be deleted individually, so only loose files in the
        // landscape directory are removed.
        if (this.zipFile != null) {
            return;
        }
        File file = new File(this.landscapeDir, this.fileName);
        if (file.exists()) {
            file.delete();
        }
    }

    private final InputStream resetStream(InputStream inputStream, String fileName) throws IOException {
        try {
            // If the stream cannot be rewound, it is closed and the same file is opened again,
            // which also starts at the beginning.
            inputStream.reset();
        } catch (IOException e) {
            IoUtils.closeSilently(inputStream);
            inputStream = openInputStream(fileName);
        }
        return inputStream;
    }

    /**
     * The source is chosen in the order content URI, assets, directory (zipFile null), then zip
     * file. Returns null when the entry or file does not exist.
     */
    private final InputStream openInputStream(String fileName) throws IOException {
        Context context = AppHost.Companion.getInstance().getContext();
        ZipEntry nextEntry;
        InputStream inputStream;
        // A content URI is read as a zip stream. Entries are skipped until one's name equals
        // fileName, and the returned ZipInputStream then reads only that entry's data.
        if (this.isContentUrl) {
            InputStream contentStream = context.getContentResolver().openInputStream(Uri.parse(this.landscapeInfo.getLandscapeId()));
            ZipInputStream zipInputStream = new ZipInputStream(contentStream);
            // Positions the zip stream at the requested entry.
            do {
                nextEntry = zipInputStream.getNextEntry();
                if (nextEntry == null) {
                    break;
                }
            } while (!nextEntry.getName().equals(fileName));
            if (nextEntry != null) {
                return zipInputStream;
            }
            // No matching entry: the zip stream is closed and null tells callers the file is
            // absent.
            zipInputStream.close();
            return null;
        } else if (this.isAssetsUrl) {
            // Asset ids resolve through the local path plus fileName inside the app's assets.
            String path = this.landscapeInfo.getLocalPath() + "/" + fileName;
            AssetManager assets = AppHost.getInstance().getContext().getAssets();
            return assets.open(path);
        } else if (this.zipFile == null) {
            File file = new File(this.landscapeDir, fileName);
            if (file.exists()) {
                inputStream = new FileInputStream(file);
            } else {
                inputStream = null;
            }
            return inputStream;
        } else {
            ZipFile zipFile = this.zipFile;
            ZipEntry entry = zipFile.getEntry(fileName);
            if (entry != null) {
                return zipFile.getInputStream(entry);
            }
            return null;
        }
    }

    /**
     * Posts to the thread controller so task state is changed on the controller's thread, not on
     * the background decode thread.
     */
    private final void onBitmapsThreadError(final RsError rsError) {
        getThreadController().post(new RsRunnable() {
            @Override
            public final void run() {
                LandscapeGrayscaleTextureLoadTask.handleBitmapsThreadError(LandscapeGrayscaleTextureLoadTask.this, rsError);
            }
        });
    }

    private final void onBitmapsThreadSuccess() {
        // Nothing is posted once the controller is disposed, so no success callback runs after
        // disposal.
        if (!getThreadController().isDisposed()) {
            getThreadController().post(new RsRunnable() {
                @Override
                public final void run() {
                    LandscapeGrayscaleTextureLoadTask.handleBitmapsThreadSuccess(LandscapeGrayscaleTextureLoadTask.this);
                }
            });
        }
    }

    @Override
    protected void doFinish(TaskEvent event) {
        super.doFinish(event);
        if (!isCancelled() && getError() == null) {
            BitmapTexture bitmapTexture = this.bitmapTexture;
            RsBitmap rsBitmap = this.rsBitmap;
            if (rsBitmap != null) {
                bitmapTexture.setRsBitmapAndResetPath(rsBitmap);

                getTexture().setSampleSize(this.sampleSize);
            } else {
                throw new IllegalStateException("Required value was null.");
            }
        }
    }

    @Override
    protected void doStart() {
        load();
    }

    @Override
    protected void doRetry(boolean userAction) {
        // A retry repeats the whole load, which reopens the landscape and recomputes the sample
        // size.
        load();
    }

    /**
     * Body of the background thread; loadBitmaps is skipped when openLandscape has already posted
     * an error.
     */
    private static final void loadInBackground(LandscapeGrayscaleTextureLoadTask landscapeGrayscaleTextureLoadTask) {
        if (landscapeGrayscaleTextureLoadTask.openLandscape()) {
            landscapeGrayscaleTextureLoadTask.loadBitmaps();
            // The bitmaps are decoded by now, so the archive is no longer read.
            IoUtils.closeSilently(landscapeGrayscaleTextureLoadTask.zipFile);
        }
    }

    private static final void handleBitmapsThreadError(LandscapeGrayscaleTextureLoadTask landscapeGrayscaleTextureLoadTask, RsError rsError) {
        // If the task is already cancelled or failed, the late error only frees the RsBitmap and
        // bitmap; otherwise the texture load counter is decremented and the task finishes with
        // this error.
        if (landscapeGrayscaleTextureLoadTask.isCancelled() || landscapeGrayscaleTextureLoadTask.getError() != null) {
            RsBitmap rsBitmap = landscapeGrayscaleTextureLoadTask.rsBitmap;
            if (rsBitmap != null) {
                String name = landscapeGrayscaleTextureLoadTask.getName();
                if (name != null) {
                    rsBitmap.release(name);
                    landscapeGrayscaleTextureLoadTask.rsBitmap = null;
                } else {
                    throw new IllegalStateException("Required value was null.");
                }
            }
            landscapeGrayscaleTextureLoadTask.recycleBitmaps();
            return;
        }
        LoadStats.textureLoadCount -= 1;
        landscapeGrayscaleTextureLoadTask.errorFinish(rsError);
    }

    private static final void handleBitmapsThreadSuccess(LandscapeGrayscaleTextureLoadTask landscapeGrayscaleTextureLoadTask) {
        // A cancelled task discards the decoded images instead of finishing; otherwise the load
        // counter is decremented and done() completes the task.
        if (landscapeGrayscaleTextureLoadTask.isCancelled()) {
            RsBitmap rsBitmap = landscapeGrayscaleTextureLoadTask.rsBitmap;
            if (rsBitmap != null) {
                String name = landscapeGrayscaleTextureLoadTask.getName();
                if (name != null) {
                    rsBitmap.release(name);
                    landscapeGrayscaleTextureLoadTask.rsBitmap = null;
                } else {
                    throw new IllegalStateException("Required value was null.");
                }
            }
            landscapeGrayscaleTextureLoadTask.recycleBitmaps();
            return;
        }
        LoadStats.textureLoadCount -= 1;
        landscapeGrayscaleTextureLoadTask.done();
    }

    public final BitmapTexture getBitmapTexture() {
        return this.bitmapTexture;
    }

    /**
     * Mirrors the Builder's value; set before start, since loadBitmaps reads it when picking the
     * sample size.
     */
    public final int getStartSampleSize() {
        return this.startSampleSize;
    }

    public final void setStartSampleSize(int startSampleSize) {
        this.startSampleSize = startSampleSize;
    }
}
