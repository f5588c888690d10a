package yo.lib.gl.stage.landscape;

import java.io.InputStream;

import kotlinx.serialization.json.JsonObject;

import org.json.JSONException;

import app.landscape.LandscapeInfo2;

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
    * LandscapeInfo2 comes back without readJson or afterJsonRead being called.
    */
   public static final LandscapeInfo2 loadJson(InputStream stream) throws JSONException {
      String content = StreamUtil.INSTANCE.readText(stream);
      JsonUtil utils = JsonUtil.INSTANCE;
      JsonObject json = JsonUtil.parseObject(content);
      LandscapeInfo2 ls = new LandscapeInfo2();
      if (json != null) {
         ls.readJson(json);
         ls.afterJsonRead();
      }
      return ls;
   }
}
