/*
 * Holds the drawing commands of a multi-page job, one JSON array per page, which arrive page by
 * page and are replayed onto a Graphics2D for preview or printing. setPageCommandSource stores
 * each page either as a file in the job's temp directory or in the shared MainForm.cache. It then
 * records the page id in pages, where an empty string marks a page not yet received. onPrint reads
 * a page back, parses it and passes each command to the drawing methods inherited from
 * GraphicsLogic. clearCache removes the job from Server.printPreviewTaskList and deletes its files
 * and cache entries.
 */
package print;

import gdi.CMD;
import gdi.GraphicsLogic;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import main.MainForm;

import org.ehcache.Cache;
import org.json.JSONArray;

import util.ALIGNMENT;
import util.FF;
import util.Tools;

import websocket.Server;

public class WorkSheetView extends GraphicsLogic {

    /**
     * Fixed at false here, so pages go to MainForm.cache. The file paths are used only when it is
     * true, and all three access methods must see the same value.
     */
    boolean useFileCache = false;
    /**
     * One slot per page, starting empty and set to the page index as text once that page is
     * stored. Vector methods are synchronized, so onPrint can poll a slot while another thread
     * fills it.
     */
    Vector<String> pages = new Vector<String>();
    int pageCount;
    /**
     * Set true when the page with the last index is stored.
     */
    volatile boolean allPageOK = false;
    String tempPath;
    String ID;

    /**
     * Creates count empty slots and the job's temp directory under the home path. The directory is
     * created in both storage modes.
     */
    public WorkSheetView(String id, int count) {
        pageCount = count;

        for (int i = 0; i < pageCount; i++) {
            pages.add("");
        }

        ID = id;
        tempPath = MainForm.homePath + "/printCache/" + ID;
        FF.log("临时目录 " + tempPath);
        FF.MkDirs(tempPath);
    }

    public int getPageCount() {
        return pageCount;
    }

    /**
     * pageIndex must lie between 0 and count minus 1, or pages.set throws after the data has
     * already been stored.
     */
    public void setPageCommandSource(int pageIndex, String source) {
        String pageID = "" + pageIndex;
        if (useFileCache) {
            FF.log("收到第" + pageIndex + "页数据,大小为：" + source.length());
            FF.SaveToFile(tempPath + "/" + pageID + ".json", source, false);
        } else {
            // The cache key is ID, a dot, then the page index, for example "job.3". clearCache
            // matches keys on the ID and the dot, so job "1" leaves the pages of job "12".
            MainForm.cache.put(ID + "." + pageID, source);
        }

        // The id is recorded only after the data is stored, so a reader that sees a non-empty slot
        // can load the page.
        pages.set(pageIndex, pageID);
        if (pageIndex == this.getPageCount() - 1) {
            allPageOK = true;
        }
    }

    /**
     * pageID is the page index as text, the same value setPageCommandSource recorded in pages.
     */
    public String getPageCommandSource(String pageID) {
        if (useFileCache) {
            return FF.ReadFile(tempPath + "/" + pageID + ".json");
        } else {
            return MainForm.cache.get(ID + "." + pageID);
        }
    }

    //删除临时文件
    public void clearCache() {

        Server.printPreviewTaskList.remove(ID);

        // Deleted in both modes, since the constructor always creates the directory.
        FF.DelTree(tempPath);
        if (!useFileCache) {
            try {
                // Matching keys are collected first and removed after iteration ends, so the cache
                // is not changed while it is being iterated.
                Iterator<Cache.Entry<String, String>> it = MainForm.cache.iterator();
                ArrayList<String> keys = new ArrayList<String>();
                while (it.hasNext()) {
                    String key = it.next().getKey();
                    if (key.startsWith(ID + ".")) {
                        keys.add(key);
                    }
                }

                int n = keys.size();
                for (int i = 0; i < n; i++) {
                    MainForm.cache.remove(keys.get(i));
                }

            } catch (Exception e) {
            }
        }
    }

    /**
     * Draws page pageIndex by replaying its commands in order. State commands such as translate,
     * scale, setClip and contextSave change g for the commands that follow on the same page. Codes
     * matching none of the branches are skipped.
     */
    public void onPrint(boolean isPreview, Graphics2D g, int pageIndex) {
        String pageID = pages.get(pageIndex);

        // In preview, a page that has not arrived shows a placeholder text and returns. When
        // printing, the loop polls every 100 ms until the page id appears, and gives up once the
        // sender's connection has closed.
        if (isPreview) {
            if (pageID.isEmpty()) {
                Tools.DrawString(g, new Rectangle(50, 100, 300, 40), "准备中..", 0, null, Color.black, "宋体", 20, false, false, false,
                        ALIGNMENT.Right, ALIGNMENT.Top);
                return;
            }
        } else {
            while (pageID.isEmpty()) {
                if (!Server.printPreviewTaskList.get(ID).conn.isOpen()) {
                    throw new IllegalStateException("第" + (pageIndex + 1) + "页的数据没有收到，连接已断开");
                }
                FF.sleep(100);
                pageID = pages.get(pageIndex);
            }
        }

        String source = getPageCommandSource(pageID);
        // The page source must be a JSON array of arrays, each starting with an integer command
        // code followed by that command's arguments.
        JSONArray onePage = new JSONArray(source);

        HashMap<Integer, Integer> cmdCount = new HashMap<Integer, Integer>();

        for (int ci = 0; ci < onePage.length(); ci++) {
            JSONArray cmd = onePage.getJSONArray(ci);
            int command = cmd.getInt(0);
            if (cmdCount.containsKey(command)) {
                cmdCount.put(command, cmdCount.get(command) + 1);
            } else {
                cmdCount.put(command, 1);
            }

            if (command == CMD.translate) {
                translate(g, cmd);
            } else if (command == CMD.scale) {
                scale(g, cmd);
            } else if (command == CMD.setStrokeColor) {
                setStrokeColor(g, cmd);
            } else if (command == CMD.setFillColor) {
                setFillColor(g, cmd);
            } else if (command == CMD.setColor) {
                setColor(g, cmd);
            } else if (command == CMD.stroke) {
                stroke(g, cmd);
            } else if (command == CMD.setClip) {
                setClip(g, cmd);
            } else if (command == CMD.moveTo) {
                moveTo(g, cmd);
            } else if (command == CMD.lineTo) {
                lineTo(g, cmd);
            } else if (command == CMD.drawImage) {
                drawImage(g, cmd);
            } else if (command == CMD.drawStringSingleRow) {
                drawStringSingleRow(g, cmd);
            } else if (command == CMD.drawStringWordwrap) {
                drawStringWordwrap(g, cmd);
            } else if (command == CMD.drawRect) {
                drawRect(g, cmd);
            } else if (command == CMD.fillRect) {
                fillRect(g, cmd);
            } else if (command == CMD.clearRect) {
                clearRect(g, cmd);
            } else if (command == CMD.setLineWidth) {
                setLineWidth(g, cmd);
            } else if (command == CMD.setLineDash) {
                setLineDash(g, cmd);
            } else if (command == CMD.contextRestore) {
                contextRestore(g, cmd);
            } else if (command == CMD.contextSave) {
                contextSave(g, cmd);
            }
        }

    }
}
