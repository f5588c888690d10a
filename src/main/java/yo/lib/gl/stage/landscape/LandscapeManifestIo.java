package yo.lib.gl.stage.landscape;

import java.io.InputStream;

import kotlinx.serialization.json.JsonObject;

import org.json.JSONException;

import app.landscape.LandscapeManifest;

import rs.lib.mp.io.StreamUtil;
import rs.lib.mp.json.JsonUtil;

public final class LandscapeManifestIo {
   public static final LandscapeManifestIo INSTANCE;

   static {
      LandscapeManifestIo instance = new LandscapeManifestIo();
      INSTANCE = instance;
   }

   private LandscapeManifestIo() {
   }

   /**
    * Reads the whole stream as text. This never returns null: if parsing gives no object, an empty
    * LandscapeManifest comes back without readJson or afterJsonRead being called.
    */
   public static final LandscapeManifest loadJson(InputStream stream) throws JSONException {
      String content = StreamUtil.INSTANCE.readText(stream);
      JsonObject json = JsonUtil.parseObject(content);
      LandscapeManifest ls = new LandscapeManifest();
      if (json != null) {
         ls.readJson(json);
         ls.afterJsonRead();
      }
      return ls;
   }
}
