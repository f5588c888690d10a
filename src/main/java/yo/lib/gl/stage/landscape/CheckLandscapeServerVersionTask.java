/*
 * For a remote landscape, downloads the server's "landscape.ywlj" manifest JSON and compares its
 * version with the manifest stored in the local LandscapeInfo. If the server's version is newer,
 * the info is marked as pending redownload and its validation is stopped. doInit rejects ids that
 * are not remote, then queues a JsonLoadTask as a child of this composite task. That task's finish
 * callback passes the JSON on, and a failed download changes nothing.
 */
package yo.lib.gl.stage.landscape;

import kotlinx.serialization.json.JsonObject;

import app.landscape.LandscapeInfo;
import app.landscape.LandscapeManifest;
import app.landscape.LandscapeInfoCollection;
import mp.app.lib.model.server.LandscapeServer;

import rs.lib.mp.ErrorReporter;
import rs.lib.mp.json.JsonLoadTask;
import rs.lib.mp.json.JsonUtil;
import rs.lib.mp.task.CompositeTask;

import yo.lib.gl.stage.landscape.photo.PhotoLandscape;

public class CheckLandscapeServerVersionTask extends CompositeTask {
   private String landscapeId;

   public CheckLandscapeServerVersionTask(String landscapeId) {
      this.landscapeId = landscapeId;
   }

   private void loadManifest() {
      // The file URL is built from the short id parsed out of the full landscape id.
      String shortId = PhotoLandscape.parseShortId(this.landscapeId);
      String url = LandscapeServer.getFileUrl(shortId, "landscape.ywlj");
      JsonLoadTask loadTask = new JsonLoadTask(url);
      loadTask.onFinishCallback = event -> {
         if (!loadTask.isSuccess()) {
            return;
         }

         this.onManifestJsonReady(loadTask.getJson());
      };
      this.add(loadTask, false, "successive");
   }

   private void onManifestJsonReady(JsonObject man) {
      // A manifest without "version" counts as 1. For example, a local version of 2 against a
      // server version of 3 fails the 2 >= 3 check, so a redownload is marked. Equal versions
      // return with nothing changed.
      int newManifestVersion = JsonUtil.getInt(man, "version", 1);
      LandscapeInfo info = LandscapeInfoCollection.getInfo(this.landscapeId);
      LandscapeManifest manifest = info.getManifest();
      if (manifest == null && info.getManifest() == null) {
         // With no local manifest the id is attached to the report, and the method stops without
         // marking anything.
         ErrorReporter.setValue("landscapeId", this.landscapeId);
         IllegalStateException exception = new IllegalStateException("CheckLandscapeServerVersionTask, info.getManifest() is null");
         ErrorReporter.report(exception);
         return;
      }

      if (manifest.getVersion() >= newManifestVersion) {
         return;
      }

      info.setRedownloadPending(true);
      info.stopValidation();
   }

   @Override
   protected void doInit() {
      super.doInit();
      if (!LandscapeInfo.isRemoteId(this.landscapeId)) {
         ErrorReporter.setValue("landscapeId", this.landscapeId);
         throw new IllegalStateException("Only remote landscapes expected");
      } else {
         this.loadManifest();
      }
   }

   public String getLandscapeId() {
      return this.landscapeId;
   }
}
