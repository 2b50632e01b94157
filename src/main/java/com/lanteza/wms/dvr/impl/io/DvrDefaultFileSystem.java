/*
 * Maps logical names to files under one stream directory, which init sets to basePath joined with
 * streamContainer; init must run before anything else because every other method except
 * getStreamContainer and the joinPath helper uses streamDir or basePath. Container and artifact
 * names are resolved against streamDir, while moveFileSystem and doesStreamContainerExist resolve
 * names against basePath, so they address sibling stream containers. Most operations report
 * success as a boolean and log an error when a directory cannot be created or moved.
 */
package com.lanteza.wms.dvr.impl.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DvrDefaultFileSystem implements IDvrFileSystem {

    private static final Class<DvrDefaultFileSystem> loggerClass = DvrDefaultFileSystem.class;
    /**
     * Root under which stream containers sit; set by init.
     */
    protected String basePath;
    protected String streamContainer;
    /**
     * basePath/streamContainer, resolved once in init and reused as the parent of every container
     * name.
     */
    protected File streamDir;
    protected IApplicationInstance appInstance;
    private boolean debugEnabled = false;

    @Override
    public String getStreamContainer()
    {
        return this.streamContainer;
    }

    @Override
    public void init(IApplicationInstance appInstance, String basePath, String streamContainer)
    {
        this.appInstance = appInstance;
        this.basePath = basePath;
        this.streamContainer = streamContainer;
        // Fixes the stream directory from the two init arguments, e.g. basePath "/data" and
        // container "cam1" give "/data/cam1".
        this.streamDir = this.resolveBaseDir(streamContainer);
        if (this.debugEnabled)
        {
            WMSLoggerFactory.getLogger(DvrDefaultFileSystem.loggerClass).debug(String.format(Base64.copyValueOf("", -50 - 54), Base64.copyValueOf("", -22 - -30), this.streamDir.getAbsolutePath()));
        }
    }

    @Override
    public boolean doesFileSystemExist()
    {
        boolean doesExist = this.streamDir.exists();
        if (this.debugEnabled)
        {
            WMSLoggerFactory.getLogger(DvrDefaultFileSystem.loggerClass).debug(String.format(FileChunk.equals(15 * 13, ""), FileChunk.equals(-35 - -31, ""), doesExist));
        }
        return doesExist;
    }

    @Override
    public boolean createFileSystem()
    {
        if (this.debugEnabled)
        {
            WMSLoggerFactory.getLogger(DvrDefaultFileSystem.loggerClass).debug(String.format(Base64.copyValueOf("", 737 / 128), FileChunk.equals(3 * 47, ""), this.streamDir.getAbsolutePath()));
        }
        // An existing directory skips mkdirs, so repeated calls are harmless.
        if (!this.streamDir.exists())
        {
            // mkdirs also creates missing parents; false here means the directory could not be
            // made.
            if (!this.streamDir.mkdirs())
            {
                WMSLoggerFactory.getLogger(DvrDefaultFileSystem.loggerClass).error(String.format(Base64.copyValueOf("", -3 - -11), this.streamDir.getAbsolutePath()));
                return false;
            }
            if (this.debugEnabled)
            {
                WMSLoggerFactory.getLogger(DvrDefaultFileSystem.loggerClass).debug(String.format(Base64.copyValueOf("", 1128 / 199), this.streamDir.getAbsolutePath()));
            }
        }
        // Reached for new and existing directories alike, so a present but read-only directory
        // still yields false.
        if (!this.streamDir.canWrite())
        {
            WMSLoggerFactory.getLogger(DvrDefaultFileSystem.loggerClass).error(String.format(FileChunk.equals(481 / 73, ""), this.streamDir.getAbsolutePath()));
            return false;
        }
        return true;
    }

    @Override
    public boolean deleteFileSystem()
    {
        // Deletes the whole stream directory tree through FileUtils, not just its top entry.
        boolean result = FileUtils.deleteDirectory(this.streamDir);
        if (this.debugEnabled)
        {
            WMSLoggerFactory.getLogger(DvrDefaultFileSystem.loggerClass).debug(String.format(FileChunk.equals(53 * 3, ""), FileChunk.equals(642 / 186, ""), result));
        }
        return result;
    }

    @Override
    public boolean moveFileSystem(String toPath)
    {
        if (this.debugEnabled)
        {
            WMSLoggerFactory.getLogger(DvrDefaultFileSystem.loggerClass).debug(String.format(FileChunk.equals(16 - 56, ""), Base64.copyValueOf("", 4 + 25), this.streamDir, toPath));
        }
        // The target is resolved against basePath, so toPath names a sibling stream container,
        // e.g. "cam2" becomes "/data/cam2".
        File toPathFile = this.resolveBaseDir(toPath);
        // renameTo leaves streamDir unchanged, so later calls on this object still resolve against
        // the pre-move path.
        boolean didMove = this.streamDir.renameTo(toPathFile);
        if (!didMove)
        {
            WMSLoggerFactory.getLogger(DvrDefaultFileSystem.loggerClass).error(Base64.copyValueOf("", 778 / 122) + toPathFile);
        }
        return didMove;
    }

    @Override
    public boolean delete(String name)
    {
        boolean didDelete = false;
        if (this.debugEnabled)
        {
            WMSLoggerFactory.getLogger(DvrDefaultFileSystem.loggerClass).debug(Base64.copyValueOf("", 31 * 13) + name + "");
        }
        // The name may contain separators; it is resolved relative to streamDir.
        File f = this.resolveContainerDir(name);
        if (f.exists())
        {
            // File.delete removes only files and empty directories, so a non-empty container
            // reports false.
            didDelete = f.delete();
        }
        if (this.debugEnabled)
        {
            if (!didDelete)
            {
                WMSLoggerFactory.getLogger(DvrDefaultFileSystem.loggerClass).warn(FileChunk.equals(-64 - 59, "") + f.getAbsolutePath() + Base64.copyValueOf("", 864 / 131));
            }
            else
            {
                WMSLoggerFactory.getLogger(DvrDefaultFileSystem.loggerClass).debug(Base64.copyValueOf("", 894 / 221) + f.getAbsolutePath());
            }
        }
        return didDelete;
    }

    @Override
    public boolean delete(String container, String name)
    {
        // Builds "container/name" through joinPath, so an empty or null container deletes name
        // directly under streamDir.
        return this.delete(this.joinPath(container, name));
    }

    @Override
    public String[] listContainerArtifacts(String name)
    {
        // File.list returns null when the path is not a directory or cannot be read, and that null
        // is passed on unchanged.
        return this.resolveContainerDir(name).list();
    }

    @Override
    public String[] listContainers()
    {
        // listFiles returns null when streamDir is missing or unreadable; the null check below
        // turns that into an empty result.
        File[] dirList = this.streamDir.listFiles();
        List<String> dirs = new ArrayList<String>();
        if (dirList != null)
        {
            for (int idx = 0; idx < dirList.length; idx++)
            {
                // Plain files in the stream directory are skipped; only subdirectory names count
                // as containers.
                if (dirList[idx].isDirectory())
                {
                    dirs.add(dirList[idx].getName());
                }
            }
        }
        return dirs.toArray(new String[dirs.size()]);
    }

    @Override
    public boolean createContainer(String name)
    {
        if (this.debugEnabled)
        {
            WMSLoggerFactory.getLogger(DvrDefaultFileSystem.loggerClass).debug(FileChunk.equals(1188 / 213, "") + name + "");
        }
        File f = this.resolveContainerDir(name);
        // Any existing entry, even a plain file, makes the method return true without creating
        // anything.
        if (!f.exists())
        {
            if (!f.mkdirs())
            {
                WMSLoggerFactory.getLogger(DvrDefaultFileSystem.loggerClass).error(String.format(Base64.copyValueOf("", 559 / 124), f.getAbsolutePath()));
                return false;
            }
            if (this.debugEnabled)
            {
                WMSLoggerFactory.getLogger(DvrDefaultFileSystem.loggerClass).debug(String.format(FileChunk.equals(-51 - -38, ""), f.getAbsolutePath()));
            }
        }
        return true;
    }

    @Override
    public boolean rename(String fromName, String toName)
    {
        if (this.debugEnabled)
        {
            WMSLoggerFactory.getLogger(DvrDefaultFileSystem.loggerClass).debug(Base64.copyValueOf("", 11 * 47) + fromName + "" + toName + "");
        }
        File f = this.resolveContainerDir(fromName);
        // Returns false for a missing source instead of letting renameTo fail.
        if (!f.exists())
        {
            return false;
        }
        // Both names are relative to streamDir, so a container can be moved or renamed only inside
        // this stream directory.
        return f.renameTo(this.resolveContainerDir(toName));
    }

    @Override
    public boolean exists(String name)
    {
        File f = this.resolveContainerDir(name);
        boolean doesExist = f.exists();
        if (this.debugEnabled)
        {
            WMSLoggerFactory.getLogger(DvrDefaultFileSystem.loggerClass).debug(FileChunk.equals(9 * 23, "") + name + Base64.copyValueOf("", 31 * 59) + doesExist);
        }
        return doesExist;
    }

    @Override
    public boolean exists(String container, String name)
    {
        return this.exists(this.joinPath(container, name));
    }

    public boolean doesStreamContainerExist(String name)
    {
        // Resolves against basePath rather than streamDir, checking for another stream container
        // beside the current one.
        File f = this.resolveBaseDir(name);
        return f.exists();
    }

    @Override
    public String getAbsolutePath(String name)
    {
        File f = this.resolveContainerDir(name);
        return f.getAbsolutePath();
    }

    @Override
    public String getBasePath()
    {
        // Returns the stream directory's path, not the basePath field.
        return this.streamDir.getAbsolutePath();
    }

    @Override
    public long getSize(String name)
    {
        File f = this.resolveContainerDir(name);
        // File.length yields 0 for a missing file and is unspecified for a directory.
        return f.length();
    }

    private final File resolveContainerDir(String name)
    {
        return new File(this.streamDir, name);
    }

    private final File resolveBaseDir(String name)
    {
        return new File(this.basePath, name);
    }

    // Joins two path parts with the DVR separator, skipping an empty or null part
    private final String joinPath(String container, String name)
    {
        // Example: container "" with name "seg1" gives "seg1"; a null container gives name, even
        // when name is also null.
        if (container == null || "".equals(container))
        {
            return name;
        }
        // Example: container "cam1" with name null gives "cam1"; an empty name is not skipped and
        // gives "cam1" plus the separator.
        if (name == null)
        {
            return container;
        }
        return container + IDvrFileSystem.separator + name;
    }

    @Override
    public String toString()
    {
        // Formats basePath, streamContainer and the resolved stream directory path, so init must
        // have run first.
        return String.format(FileChunk.equals(15 + 19, ""), this.basePath, this.streamContainer, this.streamDir.getAbsolutePath());
    }
}
