/*
 * Chooses the kind of load task from the form of a landscape id.
 */
package yo.lib.gl.stage.landscape;

import android.net.Uri;

import mp.app.lib.gl.stage.context.LandscapeContext;

import rs.lib.mp.ErrorReporter;
import rs.lib.mp.url.UrlUtil;

import yo.lib.gl.stage.landscape.photo.PhotoLandscapeLoadTask;

public final class LandscapeLoadTaskFactory {
   public static final LandscapeLoadTaskFactory INSTANCE = new LandscapeLoadTaskFactory();

   private LandscapeLoadTaskFactory() {
   }

   public static final LandscapeLoadTask build(LandscapeContext context, String landscapeId) {
      Uri uri;
      if (landscapeId.startsWith("#")) {
         ErrorReporter.setValue("landscapeId", landscapeId);
         throw new IllegalArgumentException("unexpected landscape id");
      } else {
         if (landscapeId.startsWith("/")) {
            uri = Uri.parse("file://" + landscapeId);
         } else {
            if (UrlUtil.isUrl(landscapeId)) {
               uri = Uri.parse(landscapeId);
            } else {
               return new LandscapeClassLoadTask(context, landscapeId);
            }
         }

         return new PhotoLandscapeLoadTask(context, uri);
      }
   }
}
