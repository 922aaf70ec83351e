/*
 * Timer task that overwrites the status file with the current time in milliseconds as decimal text
 * and marks the file for deletion when the JVM exits; any failure is ignored without a report.
 */
package serpro.receitanet.gui;

import java.io.File;
import java.io.FileOutputStream;
import java.util.TimerTask;

final class TarefaTimestamp extends TimerTask {
    @Override
    public final void run() {
        try {
            File statusFile = new File(MainFrame.statusFilePath);
            statusFile.deleteOnExit();
            FileOutputStream fos = new FileOutputStream(statusFile);
            try {
                fos.write(String.valueOf(System.currentTimeMillis()).getBytes());
            } finally {
                fos.close();
            }
        } catch (Exception e) {
        }
    }
}
