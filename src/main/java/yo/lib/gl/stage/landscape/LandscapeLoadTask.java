/*
 * Base composite task for loading a landscape. It keeps the context and id given at construction
 * and holds the resulting Landscape, which subclasses set and which reads as null until then.
 */
package yo.lib.gl.stage.landscape;

import mp.app.lib.gl.stage.context.LandscapeContext;

import rs.lib.mp.task.CompositeTask;

public class LandscapeLoadTask extends CompositeTask {
   public String landscapeId;
   public Landscape landscape;
   protected LandscapeContext context;

   public LandscapeLoadTask(LandscapeContext context, String landscapeId) {
      super();
      this.context = context;
      this.landscapeId = landscapeId;
   }

   public final Landscape getLandscape() {
      return this.landscape;
   }

   public final void setLandscape(Landscape landscape) {
      this.landscape = landscape;
   }
}
