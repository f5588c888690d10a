/*
 * Landscape subclass that supplies PrecipiBox as its precipitation box. It also holds a class-wide
 * DISABLE_SMOKE flag, which is read and written through the Companion accessors.
 */
package yo.lib.gl.stage.landscape;

import mp.app.lib.gl.stage.context.LandscapeContext;

import yo.lib.gl.stage.cover.PrecipiBox;

public class Landscape extends MpLandscape {
   public static final Companion Companion = new Companion();
   /**
    * Static, so a change made through Companion applies to every Landscape instance.
    */
   private static boolean DISABLE_SMOKE = false;
   public static final float DEFAULT_FLASH_SCALE = 1.3333334F;
   public static final long OPEN_TIMEOUT_MS = 2000L;

   @Override
   public MpPrecipiBox doCreatePrecipiBox(LandscapeContext context) {
      return new PrecipiBox(context);
   }
   public static final class Companion {
      private Companion() {
      }

      public final boolean getDISABLE_SMOKE() {
         return DISABLE_SMOKE;
      }

      public final void setDISABLE_SMOKE(boolean value) {
         DISABLE_SMOKE = value;
      }
   }
}
