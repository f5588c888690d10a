/*
 * Creates and preloads a PhotoLandscape for a URI. doInit builds the landscape, initialises it
 * with a placeholder info from createCleanInfo, adds the landscape's preload task as a child
 * excluded from progress, and exposes the landscape; doFinish disposes it if this task was
 * cancelled. The constructor must run on the renderer's thread, which checkThread enforces.
 */
package yo.lib.gl.stage.landscape.photo;

import android.net.Uri;

import rs.lib.mp.device.DeviceProfile;
import rs.lib.mp.task.Task;
import rs.lib.mp.task.TaskEvent;

import mp.app.lib.gl.stage.context.LandscapeContext;
import app.landscape.LandscapeInfo;
import app.landscape.LandscapeManifest;
import app.landscape.LandscapeViewManifest;

import yo.lib.gl.stage.landscape.LandscapeLoadTask;

public final class PhotoLandscapeLoadTask extends LandscapeLoadTask {
    private final Uri url;

    public PhotoLandscapeLoadTask(LandscapeContext context, Uri url) {
        super(context, url.toString());
        context.getRenderer().getThreadController().checkThread();
        this.url = url;
        setName("PhotoLandscapeLoadTask, uri:" + url);
    }

    @Override
    protected void doInit() {
        super.doInit();
        PhotoLandscape landscape = new PhotoLandscape(this.url);
        LandscapeInfo info = createCleanInfo();
        landscape.init(this.context, info);
        Task task = landscape.createPreloadTask();
        task.setProgressable(false);
        add(task, false);
        setLandscape(landscape);
    }

    @Override
    protected void doFinish(TaskEvent event) {
        super.doFinish(event);
        // A cancelled load leaves a partly built landscape, so it is disposed here.
        if (isCancelled()) {
            getLandscape().dispose();
        }
    }

    /**
     * Placeholder info keyed by the URL with a sky-enabled main view of 1024×768 scaled by screen
     * density; e.g. density 1.5 gives 1536×1152, and the int cast drops any fraction.
     */
    private final LandscapeInfo createCleanInfo() {
        float density = DeviceProfile.getDensity();
        LandscapeInfo info = new LandscapeInfo(this.url.toString());
        LandscapeManifest manifest = new LandscapeManifest();
        LandscapeViewManifest view = manifest.getMainView();
        view.setWantSky(true);
        view.setWidth((int) (1024 * density));
        view.setHeight((int) (768 * density));
        info.applyManifest(manifest);
        return info;
    }
}
