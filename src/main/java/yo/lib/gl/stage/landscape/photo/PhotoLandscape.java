/*
 * Loads a photo landscape identified by a URI through a chain of tasks that all feed one shared
 * CompositeTask, held in preloadTask. doContributePreloadTask wraps a main-thread task built by
 * createMainPreloadTask in a TimeoutTask and adds it to the caller's preload. That task may first
 * remove stale local files and then loads the manifest, whose callback pushes the files'
 * expiration forward, may start a server version check and revalidates the info collection. On
 * success, glAfterMainPreloadFinish appends a LandscapeInfo load, and glAfterGlInfoInit then
 * installs that info and assets directory and lets the views controller add its own preload work.
 */
package yo.lib.gl.stage.landscape.photo;

import android.net.Uri;

import java.io.File;
import java.util.List;

import kit.base.task.TimeoutTask;

import mp.app.lib.model.server.LandscapeServer;

import rs.lib.mp.RsLog;
import rs.lib.mp.Threads;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.task.CompositeTask;
import rs.lib.mp.task.Task;
import rs.lib.mp.task.TaskBuilder;
import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.task.ThreadTask;
import rs.lib.mp.time.TimeUtil;

import app.landscape.LandscapeInfo;
import app.landscape.LandscapeInfoCollection;

import yo.lib.gl.stage.landscape.CheckLandscapeServerVersionTask;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeManifestLoadTask;
import yo.lib.gl.stage.landscape.RemoveLandscapeFilesTask;

public final class PhotoLandscape extends Landscape {
    public static final Companion Companion = new Companion();
    /**
     * Added to rootPart in the constructor; later receives the running preload task so it can add
     * its own steps to it.
     */
    private final PhotoViewsController viewsController;

    /**
     * Fresh info built from the URL after the main preload succeeds; it becomes this landscape's
     * info only after its own load task succeeds.
     */
    private LandscapeInfo glInfo;

    private final Task.Callback glAfterMainPreloadFinish;

    private final Task.Callback glAfterGlInfoInit;

    /**
     * Set by doContributePreloadTask and cleared by doDispose; both GL callbacks throw
     * IllegalStateException if it is null when they run, so they depend on that order.
     */
    private CompositeTask preloadTask;

    /**
     * Set to true only after the main preload (optional file removal plus manifest load) succeeds;
     * nothing resets it.
     */
    private boolean isManifestLoaded;

    private Uri url;

    private final Task.Callback onLandscapeManifestLoad;

    public static final class Companion {
        private Companion() {
        }

        /**
         * Parses the string with Uri.parse and delegates to the Uri overload, so the same
         * two-segment rule applies.
         */
        public final String parseShortId(String url) {
            Uri uri = Uri.parse(url);
            return parseShortId(uri);
        }

        /**
         * Returns the second path segment, e.g. a path /a/b/c gives segments a, b, c and returns
         * b; fewer than two segments throws RuntimeException.
         */
        public final String parseShortId(Uri url) {
            List<String> pathSegments = url.getPathSegments();
            if (pathSegments.size() < 2) {
                throw new RuntimeException("pathSegments.size() is less than 2, url: " + url);
            }
            return pathSegments.get(1);
        }
    }

    public PhotoLandscape(Uri url) {
        this.url = url;
        this.viewsController = new PhotoViewsController();
        this.rootPart.add(this.viewsController);
        // Runs when the manifest load finishes; cancelled or failed loads and loads finishing
        // after dispose are ignored, and a missing info for the loaded id is only logged.
        this.onLandscapeManifestLoad = new Task.Callback() {
            @Override
            public void onFinish(TaskEvent event) {
                if (event.getTask().isCancelled()) {
                    return;
                }
                if (event.getTask().getError() != null) {
                    return;
                }
                if (PhotoLandscape.this.isDisposed()) {
                    return;
                }
                LandscapeInfo info = LandscapeInfoCollection.getInfo(((LandscapeManifestLoadTask) event.getTask()).getLandscapeId());
                if (info == null) {
                    RsLog.error("info is null", "myUrl=" + PhotoLandscape.this.getUrl() + ", loadTask.getLandscapeId()=" + ((LandscapeManifestLoadTask) event.getTask()).getLandscapeId());
                    return;
                }
                String landscapeId = info.getLandscapeId();
                if (landscapeId == null) {
                    throw new IllegalStateException("Required value was null.".toString());
                }
                // Expiration, version check and validation are applied only to ids that pass
                // isRemoteId.
                if (LandscapeInfo.isRemoteId(landscapeId)) {
                    PhotoLandscape.this.updateLandscapeFileTimestamp(info);
                    PhotoLandscape.this.startCheckVersionTaskIfRequired(info);
                    info.stopValidation();
                    LandscapeInfoCollection.validate();
                }
            }
        };
        // Chained after the main preload task: on success it starts the LandscapeInfo load and
        // appends it to preloadTask so the outer preload also waits for it, then attaches
        // glAfterGlInfoInit to that load.
        this.glAfterMainPreloadFinish = new Task.Callback() {
            @Override
            public void onFinish(TaskEvent e) {
                if (!e.getTask().isSuccess()) {
                    return;
                }
                PhotoLandscape.this.isManifestLoaded = true;
                String stringUrl = String.valueOf(PhotoLandscape.this.getUrl());
                PhotoLandscape.this.glInfo = new LandscapeInfo(stringUrl);
                Task glLoadTask = PhotoLandscape.this.glInfo.startLoadTask();
                CompositeTask preloadTask = PhotoLandscape.this.preloadTask;
                if (preloadTask == null) {
                    throw new IllegalStateException("Required value was null.".toString());
                }
                preloadTask.add(glLoadTask);
                glLoadTask.onFinishCallback = PhotoLandscape.this.glAfterGlInfoInit;
            }
        };
        // Last step of the chain: installs the loaded info, points assetsDir at its local path,
        // and hands the still-running preloadTask to the views controller so its work joins the
        // same composite.
        this.glAfterGlInfoInit = new Task.Callback() {
            @Override
            public void onFinish(TaskEvent event) {
                if (!event.getTask().isSuccess()) {
                    return;
                }
                PhotoLandscape landscape = PhotoLandscape.this;
                LandscapeInfo info = landscape.glInfo;
                landscape.setInfo(info);
                landscape.assetsDir = landscape.glInfo.getLocalPath();
                PhotoViewsController viewsController = landscape.viewsController;
                CompositeTask preloadTask = landscape.preloadTask;
                if (preloadTask == null) {
                    throw new IllegalStateException("Required value was null.".toString());
                }
                viewsController.afterManifestPreload(preloadTask);
            }
        };
    }

    /**
     * Must run on the main thread, which is why doContributePreloadTask builds it through a
     * ThreadTask on the main controller. Both children are added with the "successive" mode, file
     * removal first and manifest load second.
     */
    private final CompositeTask createMainPreloadTask() {
        Threads.getMainController().checkThread();
        CompositeTask mainTask = new CompositeTask();
        mainTask.setName("PhotoLandscape.mainTask()");
        String urlString = String.valueOf(url);
        final LandscapeInfo info = LandscapeInfoCollection.getInfo(urlString);
        // Files of a landscape waiting for redownload are removed before the manifest is loaded
        if (info != null && info.isRedownloadPending()) {
            String shortId = Companion.parseShortId(urlString);
            File baseDir = new File(LandscapeServer.getLocalDirPath(shortId));
            if (baseDir.exists()) {
                final RemoveLandscapeFilesTask task = new RemoveLandscapeFilesTask(urlString);
                mainTask.add(task, false, "successive");
                // The pending flag is cleared only if the removal task succeeds; a failed removal
                // leaves it set.
                task.onFinishSignal.once(new EventListener<Event>() {
                    @Override
                    public void onEvent(Event event) {
                        if (task.isSuccess()) {
                            info.setRedownloadPending(false);
                            info.stopValidation();
                            LandscapeInfoCollection.validate();
                        }
                    }
                });
            } else {
                // No local directory means nothing to remove, so the pending flag is cleared right
                // away.
                info.setRedownloadPending(false);
                info.stopValidation();
                LandscapeInfoCollection.validate();
            }
        }
        String manifestUrl = String.valueOf(url);
        Task task = new LandscapeManifestLoadTask(manifestUrl);
        task.onFinishCallback = onLandscapeManifestLoad;
        mainTask.add(task, false, "successive");
        return mainTask;
    }

    /**
     * Starts a CheckLandscapeServerVersionTask only for remote ids whose stored check time is not
     * NaN and is more than 86,400,000 ms (24 h) old; e.g. last check at T, a call at T + 25 h runs
     * the check and stores the new time, a call at T + 23 h does nothing.
     */
    private final void startCheckVersionTaskIfRequired(LandscapeInfo info) {
        String id = info.getLandscapeId();
        long now = TimeUtil.now();
        long timestamp = info.getServerVersionCheckTimestamp();
        if (LandscapeInfo.isRemoteId(id)) {
            // at most one check per day
            if (!(TimeUtil.isNaN(timestamp) || now <= timestamp + 86400000L)) {
                RsLog.info("CheckLandscapeServerVersion for " + id);
                info.setServerVersionCheckTimestamp(now);
                new CheckLandscapeServerVersionTask(id).start();
            }
        }
    }

    /**
     * Logs the previous expiration ("?" when it is NaN) before replacing it, so each successful
     * manifest load of a remote landscape moves the expiration to a week after that load.
     */
    private final void updateLandscapeFileTimestamp(LandscapeInfo info) {
        long lastUsed = info.getFilesExpirationGmt();
        String landscapeId = info.getLandscapeId();
        RsLog.info("PhotoLandscape.onManifestLoad(), id=" + landscapeId + ", lastUsed=" + (TimeUtil.isNaN(lastUsed) ? "?" : TimeUtil.format(lastUsed) + " GMT"));
        long now = TimeUtil.now();
        // files expire one week from now
        info.setFilesExpirationGmt(now + 604800000L);
    }

    @Override
    protected void doContributePreloadTask(CompositeTask preloadTask) {
        final CompositeTask loadTask = new CompositeTask();
        Task task = new ThreadTask(Threads.getMainController(), new TaskBuilder() {
            @Override
            public Task build() {
                return PhotoLandscape.this.createMainPreloadTask();
            }
        });
        task.onFinishCallback = this.glAfterMainPreloadFinish;
        loadTask.add(task);
        loadTask.setName("PhotoLandscape.myLoadTask, uri=" + getUrl());
        // contentLoadTaskStart learns of loadTask only when it actually starts, and only once.
        loadTask.onStartSignal.once(new EventListener<Event>() {
            @Override
            public void onEvent(Event event) {
                PhotoLandscape.this.contentLoadTaskStart(loadTask);
            }
        });
        TimeoutTask timeoutTask = new TimeoutTask(2000L, loadTask);
        preloadTask.add(timeoutTask, false, "successive");
        loadTask.setName("PhotoLandscape.myPreloadTask, uri=" + getUrl());
        // Kept so the GL callbacks can append tasks to it and doDispose can cancel it.
        this.preloadTask = loadTask;
    }

    @Override
    protected void doDispose() {
        // Only an unfinished task is cancelled; the reference is dropped in either case.
        if (this.preloadTask != null) {
            CompositeTask task = this.preloadTask;
            if (!task.isFinished()) {
                task.cancel();
            }
            this.preloadTask = null;
        }
        super.doDispose();
    }

    @Override
    protected void doInit() {
        this.viewsController.init();
    }

    public final Uri getUrl() {
        return this.url;
    }

    public final boolean isManifestLoaded() {
        return this.isManifestLoaded;
    }

    public final void setUrl(Uri uri) {
        this.url = uri;
    }

    @Override
    public String toString() {
        LandscapeInfo info = getInfo();
        if (info != null && info.getManifest().getName() != null) {
            return info.getManifest().getName();
        } else if (this.url == null) {
            return super.toString();
        } else {
            return String.valueOf(this.url);
        }
    }

    public static final String parseShortId(String url) {
        return Companion.parseShortId(url);
    }
}
