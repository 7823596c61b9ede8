package coldfusion.centralconfig.client;

import coldfusion.log.CFLogs;
import coldfusion.server.ServiceFactory;

import java.io.File;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;

/**
 * Watches the lib folder and pushes a settings file that changes there to the central configuration,
 * while it is on. Stops when its thread is interrupted.
 */
public class CFConfigFilesWatcher implements Runnable {

    public void run() {
        Path dir = Paths.get(ServiceFactory.getRuntimeService().getLibDir());
        try (WatchService watcher = FileSystems.getDefault().newWatchService()) {
            dir.register(watcher, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY);
            while (!Thread.currentThread().isInterrupted()) {
                WatchKey key = watcher.take();
                for (WatchEvent<?> event : key.pollEvents()) {
                    if (event.kind() == StandardWatchEventKinds.OVERFLOW) {
                        continue;
                    }
                    File file = dir.resolve((Path) event.context()).toFile();
                    if (CentralConfigClientUtil.isEnabled()
                            && CentralConfigClientUtil.cfSettingsFiles.contains(file.getName())
                            && file.length() > 0 && file.lastModified() % 10000 != 0) {
                        CentralConfigClientUtil.pushToCCS(file);
                    }
                }
                key.reset();
            }
        } catch (InterruptedException e) {
            // stopped
        } catch (Exception e) {
            CFLogs.SERVER_LOG.error(e);
        }
    }
}
