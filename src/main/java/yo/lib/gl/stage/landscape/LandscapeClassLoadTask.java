/*
 * Loads a landscape that is built from code. It creates a LandscapeInfo for the id and runs its
 * load task. When that succeeds, it invokes the info's builder to create the Landscape,
 * initialises it with the context and info, and queues the landscape's preload task as another
 * child of this composite task. If this task is cancelled after starting, any landscape already
 * built is disposed on finish.
 */
package yo.lib.gl.stage.landscape;

import kotlin.jvm.functions.Function0;

import mp.app.lib.gl.stage.context.LandscapeContext;
import app.landscape.LandscapeInfo;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.task.Task;
import rs.lib.mp.task.TaskEvent;

/**
 * Loads landscape of the builder class type
 */
public final class LandscapeClassLoadTask extends LandscapeLoadTask {
   LandscapeInfo glInfo;

   public LandscapeClassLoadTask(LandscapeContext context, String landscapeId) {
      super(context, landscapeId);
      this.setName("LandscapeClassLoadTask, landscapeId=" + landscapeId);
   }

   @Override
   protected void doFinish(TaskEvent e) {
      super.doFinish(e);
      // All three conditions are required: a task cancelled before start, or before the builder
      // ran, has no landscape to dispose.
      if (this.isCancelled() && this.isStarted() && this.getLandscape() != null) {
         this.getLandscape().dispose();
      }
   }

   @Override
   protected void doInit() {
      super.doInit();
      this.glInfo = new LandscapeInfo(this.landscapeId);
      Task initTask = this.glInfo.startLoadTask();
      initTask.onFinishCallback = event -> {
         // A failed info load leaves the landscape unset and queues no preload task.
         if (!initTask.isSuccess()) {
            return;
         }
         Function0<DisplayObject> builder = this.glInfo.getLandscapeBuilder();
         if (builder == null) {
            throw new IllegalStateException("Required value was null.");
         }
         // The cast requires the builder to produce a Landscape; any other display object type
         // throws ClassCastException.
         Landscape landscape = (Landscape) builder.invoke();
         if (landscape == null) {
            throw new IllegalStateException("Required value was null.");
         }
         this.setLandscape(landscape);
         this.getLandscape().init(this.context, this.glInfo);
         // The preload task is queued from inside the callback, so it is created only after init
         // has run on the built landscape.
         Task preloadTask = this.getLandscape().createPreloadTask();
         this.add(preloadTask, false);
      };
      this.add(initTask, false);
   }
}
