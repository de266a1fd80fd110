/*
 * Holds plain data records shared by the scanners and the clean task: FileInfo pairs a path with a
 * size, and Statistic tracks total versus cleaned counts and sizes plus the file and category
 * being cleaned.
 */
package com.zenrivio.cleaner.storage;

public final class Report {
    public static final class FileInfo {
        public String path;     //文件路径
        public long size;       //文件大小
    }

    public static final class Statistic {
        /**
         * 删除数据统计信息
         */
        public Statistic() {
            reset();
        }

        /**
         * currentFileInfo is copied into a new object, so a snapshot does not change when the live
         * statistic is updated; both constructors and reset always give it a non-null value.
         */
        public Statistic(Statistic stat) {
            totalCount = stat.totalCount;
            cleanCount = stat.cleanCount;
            totalSize = stat.totalSize;
            cleanSize = stat.cleanSize;
            currentFileInfo = new FileInfo();
            currentFileInfo.path = stat.currentFileInfo.path;
            currentFileInfo.size = stat.currentFileInfo.size;
            currentCleanCategory = stat.currentCleanCategory;
        }

        /**
         * Clears every counter and replaces currentFileInfo with an empty record, leaving its path
         * null and its size 0.
         */
        public void reset() {
            totalCount = 0;
            cleanCount = 0;
            totalSize = 0;
            cleanSize = 0;
            currentFileInfo = new FileInfo();
            currentCleanCategory = null;
        }

        public long totalCount;         //垃圾数据文件总个数
        public long cleanCount;         //被删除的文件个数
        public long totalSize;          //垃圾数据总大小
        public long cleanSize;          //已经删除的文件大小
        public FileInfo currentFileInfo;  //当前正在清除的数据信息
        public String currentCleanCategory;  //当前正在清除数据的分类信息
    }

    
}
