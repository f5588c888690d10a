/*
 * Loads a landscape manifest from a file, content or assets URI on a background thread and hands
 * the outcome back to the task's own thread. doStart counts the thread in Diagnostics and starts a
 * thread that runs load. load picks a stream by scheme and parses either a plain manifest or the
 * zip entry whose name ends in "ywlj". It stores the manifest in result and turns each kind of
 * failure into an RsError. loadFinished posts the outcome so that onLoadFinish ends the task with
 * errorFinish or done, unless the task was cancelled.
 */
package yo.lib.gl.stage.landscape;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import androidx.documentfile.provider.DocumentFile;

import core.host.Diagnostics;

import kit.base.AppHost;

import kotlin.text.StringsKt;

import app.landscape.LandscapeManifest;

import org.json.JSONException;

import rs.lib.mp.ErrorReporter;
import rs.lib.mp.RsError;
import rs.lib.mp.RsRunnable;
import rs.lib.mp.ThrowableUtil;
import rs.lib.mp.locale.Localization;
import rs.lib.mp.task.Task;

import yo.lib.utils.IoUtils;

public final class LandscapeManifestDiskLoadTask extends Task {
   private final Uri url;
   /**
    * Set only after a manifest parses without error, so it stays null on every error path and
    * until load finishes.
    */
   private LandscapeManifest result;
   /**
    * The Context is taken from AppHost when the task is constructed, not when it loads.
    */
   private final Context myContext = AppHost.Companion.getInstance().getContext();

   /**
    * A null url fails at construction, so load can call url methods without null checks.
    */
   public LandscapeManifestDiskLoadTask(Uri url) {
      if (url == null) {
         throw new RuntimeException("url is null");
      }
      this.url = url;
   }

   /**
    * Runs on the worker thread. Each path that does not throw ends in exactly one loadFinished
    * call, either with an error or with null after result is set.
    */
   private final void load() {
      String scheme = this.url.getScheme();
      boolean isFile = "file".equals(scheme);
      boolean isContent = "content".equals(scheme);
      boolean isAsset = "assets".equals(scheme);
      InputStream stream = null;
      // Any other scheme, including a null one, skips all I/O and goes to the error in the else
      // branch.
      if (isFile || isContent || isAsset) {
         try {
            try {
               // Content URIs and plain files hold a zipped landscape, assets and landscape folders hold the manifest itself
               boolean isZip;
               if (isContent) {
                  stream = this.myContext.getContentResolver().openInputStream(this.url);
                  isZip = true;
               } else if (isAsset) {
                  AssetManager assets = AppHost.Companion.getInstance().getContext().getAssets();
                  StringBuilder sb = new StringBuilder();
                  sb.append(this.url.getHost());
                  sb.append(this.url.getPath());
                  sb.append("/landscape.ywlj");
                  stream = assets.open(sb.toString());
                  isZip = false;
               } else {
                  String filePath = this.url.getPath();
                  if (filePath == null) {
                     throw new IllegalStateException("Required value was null.");
                  }
                  File file = new File(filePath);
                  // A directory is an unpacked landscape with its manifest inside; any other file
                  // is read as a zip.
                  if (file.isDirectory()) {
                     File infoFile = new File(filePath, "landscape.ywlj");
                     stream = new FileInputStream(infoFile);
                     isZip = false;
                  } else {
                     stream = new FileInputStream(file);
                     isZip = true;
                  }
               }

               LandscapeManifest ls = null;

               if (!isZip) {
                  ls = LandscapeManifestIo.loadJson(stream);
               } else {
                  // The manifest is the zip entry whose name ends with "ywlj"
                  ZipInputStream zipStream = new ZipInputStream(stream);
                  ZipEntry zipEntry;
                  while ((zipEntry = zipStream.getNextEntry()) != null) {
                     // Only the first matching entry is parsed. closeEntry skips the remaining
                     // bytes of each non-matching entry.
                     if (zipEntry.getName().endsWith("ywlj")) {
                        ls = LandscapeManifestIo.loadJson(zipStream);
                        break;
                     }
                     zipStream.closeEntry();
                  }

                  // loadJson never returns null, so ls is null only when no entry matched; the
                  // error is sent before result is set.
                  if (ls == null) {
                     this.loadFinished(new RsError("error", "Missing info zip entry"));
                     return;
                  }
               }

               this.result = ls;
            } catch (IllegalStateException e) {
               RsError error = new RsError("error", Localization.translate("Error"), e.getMessage());
               this.loadFinished(error);
               return;
            } catch (IllegalArgumentException e) {
               // For content URIs, when doc.exists() is false the failure ends as "loadError" and is
               // not reported.
               if (isContent) {
                  DocumentFile doc = DocumentFile.fromSingleUri(this.myContext, this.url);
                  if (doc == null) {
                     throw new IllegalStateException("Required value was null.");
                  }
                  if (!doc.exists()) {
                     RsError error = new RsError("loadError", Localization.translate("Landscape load error"));
                     this.loadFinished(error);
                     return;
                  }
               }

               // Any IllegalArgumentException not handled above is reported together with the url.
               ErrorReporter.setValue("url", this.url.toString());
               ErrorReporter.Companion.report(e);
               RsError error = new RsError("error", Localization.translate("Error"), e.getMessage());
               this.loadFinished(error);
               return;
            } catch (SecurityException e) {
               // Only a message containing "Permission Denial" becomes "storageAccessDenied", with
               // the raw message kept as details; other SecurityExceptions become a generic error.
               boolean permissionDenied = e.getMessage() != null && e.getMessage().contains("Permission Denial");


               RsError error;
               if (permissionDenied) {
                  error = new RsError("storageAccessDenied", Localization.translate("Storage access denied"));
                  error.setDetails(e.getMessage());
               } else {
                  error = new RsError("error", Localization.translate("Error"), e.getMessage());
               }
               this.loadFinished(error);
               return;
            } catch (IOException e) {
               RsError error = new RsError("error", Localization.translate("Error"), e.getMessage());
               this.loadFinished(error);
               return;
            } catch (JSONException e) {
               String filePath = this.url.getPath();
               if (filePath == null) {
                  throw new IllegalStateException("Required value was null.");
               }
               File badFile = new File(filePath);
               // Only for a directory is its landscape.ywlj deleted; a zip file is left in place.
               if (badFile.isDirectory()) {
                  removeBadFile(new File(filePath, "landscape.ywlj"));
               }

               RsError error = new RsError("error", Localization.translate("Manifest JSON error: " + e.getMessage()));
               this.loadFinished(error);
               return;
            }

            this.loadFinished(null);
         } finally {
            // Runs on every exit from the try, including early returns. The ZipInputStream wraps
            // this same stream, so closing it here releases the source.
            IoUtils.closeSilently(stream);
         }

      } else {
         RsError error;

         // trimIndent drops the blank first and last lines and the common indent, leaving two
         // lines: the scheme and the url.
         error = new RsError("error", StringsKt.trimIndent("\n     Unexpected scheme \"" + scheme + "\"\n     url: \"" + this.url + "\"\n     "));
         this.loadFinished(error);
      }
   }

   /**
    * Posting moves completion onto the thread controller's thread. A task that already finished
    * before the runnable runs is left alone.
    */
   private final void loadFinished(final RsError error) {
      this.getThreadController().post(new RsRunnable() {
         @Override
         public void run() {
            if (LandscapeManifestDiskLoadTask.this.isFinished()) {
               return;
            }

            LandscapeManifestDiskLoadTask.this.onLoadFinish(error);
         }
      });
   }

   private final void onLoadFinish(RsError error) {
      // Balances the increment in doStart. It runs before the cancel check, so a cancelled task is
      // still counted down.
      Diagnostics.runningThreadCount -= 1L;
      String msg = String.format("onLoadFinish: %s, ok=%b", this.url, this.result != null);
      this.log(msg);
      if (this.isCancelled()) {
         return;
      }

      if (error != null) {
         this.errorFinish(error);
      } else {
         this.done();
      }
   }

   private final void removeBadFile(File file) {
      if (file.exists()) {
         Diagnostics.log("LandscapeManifestDiskLoadTask", "removeBadFile: %s", file.getAbsolutePath());
         file.delete();
      }
   }

   @Override
   protected void doStart() {
      this.log("doStart: " + this.url);
      // Shared static counters; runningThreadCount is decremented only in onLoadFinish.
      Diagnostics.totalThreadCount += 1L;
      Diagnostics.runningThreadCount += 1L;



      try {
         (new Thread(new Runnable() {
            public void run() {
               LandscapeManifestDiskLoadTask.this.load();
            }
         })).start();
      } catch (OutOfMemoryError e) {
         // Thread creation failing with OutOfMemoryError is rethrown with both counters. The
         // running count has already been incremented by then.
         throw new RuntimeException(StringsKt.trimIndent("\n    Looks like too many download threads, running=" + Diagnostics.runningThreadCount + ", total=" + Diagnostics.totalThreadCount + "\n    caused by " + ThrowableUtil.describe(e) + "\n    "));
      }
   }

   public final Uri getUrl() {
      return this.url;
   }

   public final LandscapeManifest getResult() {
      return this.result;
   }
}
