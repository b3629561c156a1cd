/*
 * Undoes CPU throttling left over from earlier runs. It first replays journal files in cacheDir,
 * each named with a five-digit uid, and restores the saved cpu.max value only when the record is
 * from the current boot and the cgroup is still the same inode holding the throttled value. It
 * then walks the /dev/cpuctl levels for legacy per-uid groups, lifts their quota, moves that uid's
 * tasks to the parent level and removes the empty group. Each failure is reported to
 * host.unavailable and does not stop the remaining records or groups.
 */
package dev.local.sunwindowdemo.features.background;

import android.content.Context;
import android.provider.Settings;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

final class BackgroundCpuQuotaRecovery {
    private static final Path CPU=Path.of("/dev/cpuctl");
    private static final String JOURNAL="background_cpu_uid_",LEGACY_GROUP="nc_background_cpu_uid_";
    /**
     * Without a readable boot count, which reads as -1, no journal is replayed, so the records
     * stay for a later attempt.
     */
    static void restore(BackgroundHost host,Context context,File cacheDir){File[]records=cacheDir.listFiles((dir,name)->name.matches(JOURNAL+"[1-9][0-9]{4}"));if(records!=null&&records.length>0)try{int currentBoot=Settings.Global.getInt(context.getContentResolver(),Settings.Global.BOOT_COUNT,-1);if(currentBoot>=0)for(File journal:records)try{restoreRecord(journal,currentBoot);}catch(IOException|ErrnoException|RuntimeException failure){host.unavailable("CPU_RESTORE",failure);}}catch(RuntimeException failure){host.unavailable("CPU_RESTORE",failure);}
        // A group whose name only starts with the prefix but lacks a five-digit uid is skipped.
        for(String relative:List.of("","background","foreground","system-background")){Path level=CPU.resolve(relative);if(!Files.isDirectory(level))continue;try(DirectoryStream<Path>groups=Files.newDirectoryStream(level,LEGACY_GROUP+"*")){for(Path group:groups){String name=group.getFileName().toString();if(!name.matches(LEGACY_GROUP+"[1-9][0-9]{4}"))continue;try{restoreGroup(level,group,Integer.parseInt(name.substring(LEGACY_GROUP.length())));}catch(IOException|ErrnoException|RuntimeException failure){host.unavailable("CPU_LEGACY_RESTORE",failure);}}}catch(IOException|RuntimeException failure){host.unavailable("CPU_LEGACY_RESTORE",failure);}}}
    /**
     * A record has five lines: "root" or "apps", the cgroup inode, the boot count, the value to
     * restore, and the throttled value the file must still hold. For example, an apps record named
     * with 10123 targets /sys/fs/cgroup/apps/uid_10123/cpu.max. A missing cgroup counts as handled
     * and the record is deleted. Other errors, or a malformed record, throw before the delete, so
     * the record is kept.
     */
    private static void restoreRecord(File journal,int currentBoot)throws IOException,ErrnoException{AtomicFile file=new AtomicFile(journal);String[]fields=new String(file.readFully(),StandardCharsets.US_ASCII).split("\n");if(fields.length!=5||!Set.of("root","apps").contains(fields[0])||!fields[3].matches("max [0-9]+")||!fields[4].matches("[0-9]+ 100000"))throw new IOException("invalid quota recovery record");if(Integer.parseInt(fields[2])==currentBoot){Path cgroup=Path.of("apps".equals(fields[0])?"/sys/fs/cgroup/apps":"/sys/fs/cgroup","uid_"+journal.getName().substring(JOURNAL.length()),"cpu.max");try{long expectedInode=Long.parseLong(fields[1]);if(Os.stat(cgroup.toString()).st_ino==expectedInode&&Files.readString(cgroup).trim().equals(fields[4]))write(cgroup,fields[3],expectedInode);}catch(NoSuchFileException|ErrnoException failure){if(!(failure instanceof NoSuchFileException)&&((ErrnoException)failure).errno!=OsConstants.ENOENT)throw(ErrnoException)failure;}}file.delete();}
    /**
     * Only threads whose four Uid values all equal uid and whose cpu controller still places them
     * in this group are moved. Threads that exit meanwhile (missing file, ENOENT, ESRCH) are
     * skipped. A group that is still non-empty is left for the next pass.
     */
    private static void restoreGroup(Path level,Path group,int uid)throws IOException,ErrnoException{Path quota=group.resolve("cpu.cfs_quota_us");if(!Files.readString(quota).trim().equals("-1"))write(quota,"-1",null);String membership="/"+CPU.relativize(group);for(String entry:Files.readAllLines(group.resolve("tasks"))){String tid=entry.trim();if(!tid.matches("[1-9][0-9]*"))continue;Path proc=Path.of("/proc",tid);try{boolean owned=Files.readAllLines(proc.resolve("status")).stream().anyMatch(line->line.matches("Uid:\\s+"+uid+"\\s+"+uid+"\\s+"+uid+"\\s+"+uid+"\\s*"));if(!owned||Files.readAllLines(proc.resolve("cgroup")).stream().noneMatch(line->{String[]parts=line.split(":",3);return parts.length==3&&membership.equals(parts[2])&&List.of(parts[1].split(",")).contains("cpu");}))continue;write(level.resolve("tasks"),tid,null);}catch(NoSuchFileException|ErrnoException failure){if(!(failure instanceof NoSuchFileException)&&((ErrnoException)failure).errno!=OsConstants.ENOENT&&((ErrnoException)failure).errno!=OsConstants.ESRCH)throw(ErrnoException)failure;}}try{Files.deleteIfExists(group);}catch(DirectoryNotEmptyException ignored){} }
    /**
     * O_NOFOLLOW rejects symlinks, and the inode is checked on the opened descriptor, so a cgroup
     * replaced after the earlier stat is not written. A short write throws, and the descriptor is
     * always closed.
     */
    private static void write(Path path,String value,Long inode)throws IOException,ErrnoException{FileDescriptor fd=Os.open(path.toString(),OsConstants.O_WRONLY|OsConstants.O_CLOEXEC|OsConstants.O_NOFOLLOW,0);try{if(inode!=null&&Os.fstat(fd).st_ino!=inode)throw new IOException("quota cgroup changed");byte[]bytes=value.getBytes(StandardCharsets.US_ASCII);if(Os.write(fd,bytes,0,bytes.length)!=bytes.length)throw new IOException("cgroup write incomplete");}finally{Os.close(fd);}}
    private BackgroundCpuQuotaRecovery(){}
}
