/*
 * Lets the user browse the device file system from a start directory without going above a topmost
 * directory, then returns the chosen directory path to the caller. Intent extras set the listing
 * filter and the start and topmost paths. Each listing runs from listCurDir through listFiles and
 * fill into the adapter, then updates the path label. Tapping a row or pressing Back moves into a
 * subdirectory or up one level, and the old path comes back if the new one cannot be listed. OK
 * returns m_strCurPath under FILE_EXPLORER_KEY_RETVALUE, Cancel returns no data, and the path,
 * filter and up-row label are kept in the saved instance state.
 */
package com.zenrivio.vsmandroid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.intel.android.log.Logger;
import com.zenrivio.app.ToastUtils;
import com.zenrivio.resources.R;
import com.zenrivio.utils.JniHelper;
import com.zenrivio.vsm.config.Customization;
import com.zenrivio.vsmandroid.sysbase.ActivityEx;

import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;

public class FileExplorer extends ActivityEx implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Filter used when the launching intent has no file type extra; FILE_TYPE_ALL is a
     * compile-time constant, so it is set before any instance field.
     */
    private final byte FILE_TYPE_DEFAULT = FILE_TYPE_ALL;

    private final byte BYTE_PATH_SEPARATER = '/';
    /**
     * Builds the one-character string "/" from the byte separator, so path splitting and joining
     * use the same character.
     */
    private final String STR_PATH_SEPARATER = "" + (char) BYTE_PATH_SEPARATER;
    private final String STR_PATH_ROOT = STR_PATH_SEPARATER;

    /**
     * Values of the FILE_EXPLORER_KEY_FILE_TYPE extra: list every entry, only regular files, or
     * only directories.
     */
    public final static byte FILE_TYPE_ALL = 0;
    public final static byte FILE_TYPE_FILES = 1;
    public final static byte FILE_TYPE_DIRS = 2;

    private byte m_iFileType = FILE_TYPE_DEFAULT; // File type

    /**
     * Upper bound for navigation: getUpperPath stops here, and fill drops the up row when the
     * current path equals it. After parseParams, both paths have no trailing separator except the
     * root "/".
     */
    private String m_strTopMostDir = STR_PATH_ROOT; // Top most directory

    private String m_strCurPath = STR_PATH_ROOT; // Current directory path

    /**
     * Label of the "up" row, loaded from resources in initWindow and saved with the instance
     * state.
     */
    private String m_strToUpperFolder = null; // Goto upper folder

    private ListView m_listView = null; // ListView showing the files

    private TextView m_textView = null; // display current path

    private Button m_btnOk = null; // Button of ok

    private Button m_btnCancel = null; // Button of cancel

    private FEItemsAdapter m_adapter;

    /**
     * Intent extra keys: the caller passes a byte file type, a start directory and a topmost
     * directory, and reads the result under retValue.
     */
    public final static String FILE_EXPLORER_KEY_RETVALUE = "retValue";
    public final static String FILE_EXPLORER_KEY_FILE_TYPE = "fileType";
    public final static String FILE_EXPLORER_KEY_START_DIR = "startDir";
    public final static String FILE_EXPLORER_KEY_TOPMOST_DIR = "topmostDir";

    /**
     * Bundle keys for the saved instance state, kept apart from the intent keys even where the
     * text matches.
     */
    private final static String STR_KEY_TO_UPPER_FOLDER = "toUpperFolder";
    private final static String STR_KEY_FILE_TYPE = "fileType";
    private final static String STR_KEY_CUR_PATH = "curPath";
    private final static String STR_KEY_TOP_PATH = "topmostPath";

    /**
     * FILE_EXPLORER_CANCEL is 0, the same value as Activity.RESULT_CANCELED, so callers see a
     * normal cancel.
     */
    private static final int FILE_EXPLORER_OK = 1;
    private static final int FILE_EXPLORER_CANCEL = 0;

    private static final String TAG = "FileExplorer";

    private void alert(int textResId) {
        ToastUtils.makeText(this, textResId, Toast.LENGTH_SHORT).show();
    }

    /**
     * RESULT_OK attaches the current path as the result; FILE_EXPLORER_CANCEL finishes with no
     * data; any other code leaves the activity open.
     */
    private void closeWidget(int iClose) {
        if (iClose == Activity.RESULT_OK) {
            Intent intent = new Intent();
            intent.putExtra(FILE_EXPLORER_KEY_RETVALUE, m_strCurPath);
            setResult(iClose, intent);
            finish();
        } else if (iClose == FILE_EXPLORER_CANCEL) {
            setResult(iClose);
            finish();
        }
    }

    /**
     * Rebuilds the list for the current directory. Row 0 is the up row unless the current path is
     * the topmost one. Under FILE_TYPE_ALL, directories get ITEM_DIR and every other entry gets
     * ITEM_UNKNOWN. Example: at "/sdcard" with topmost "/" and entries b and a, the rows are [up,
     * a, b].
     */
    private void fill(File[] files) {
        m_adapter.reset();

        int sortStart = 0;
        boolean bTopMostDir = m_strCurPath.equals(m_strTopMostDir);
        if (!bTopMostDir) {
            sortStart = 1;
            m_adapter.addItem(m_strToUpperFolder, FEItemsAdapter.ITEM_TO_UPPER);
        }

        for (File f : files) {
            boolean bDir = f.isDirectory();
            boolean bFile = f.isFile();

            if (m_iFileType == FILE_TYPE_ALL) {
                if (bDir) {
                    m_adapter.addItem(f.getName(), FEItemsAdapter.ITEM_DIR);
                } else {
                    m_adapter.addItem(f.getName(), FEItemsAdapter.ITEM_UNKNOWN);
                }
            } else if (m_iFileType == FILE_TYPE_DIRS && bDir) {
                m_adapter.addItem(f.getName(), FEItemsAdapter.ITEM_DIR);
            } else if (m_iFileType == FILE_TYPE_FILES && bFile) {
                m_adapter.addItem(f.getName(), FEItemsAdapter.ITEM_UNKNOWN);
            }
        }

        // The sort range is [sortStart, count), so a present up row stays first and only the real
        // entries are ordered.
        m_adapter.sort(sortStart, m_adapter.getCount());
        // Setting the adapter again makes the ListView redraw from the new contents.
        m_listView.setAdapter(m_adapter);
    }

    /**
     * Returns the canonical form, with "." and ".." resolved. If that throws, it falls back to the
     * absolute path. If that also throws, the input comes back unchanged.
     */
    public static String getCanonicalPath(String strPath) {
        String strCanonicalPath = strPath;
        try {
            strCanonicalPath = new File(strPath).getCanonicalPath();
        } catch (Exception e) {
            try {
                strCanonicalPath = new File(strPath).getAbsolutePath();
            } catch (Exception ignored) {
            }
        }

        return strCanonicalPath;
    }

    /**
     * Appends the clicked entry name to m_strCurPath, adding "/" unless the path is the root.
     * Example: "/" plus "sdcard" gives "/sdcard", and "/sdcard" plus "DCIM" gives "/sdcard/DCIM".
     * The result then goes through JniHelper.resolveSymLink and getCanonicalPath. This changes the
     * field in place; goToSubDir restores it if listing fails.
     */
    private void getSubPath(int iPosition) {
        if (!m_strCurPath.equals(STR_PATH_SEPARATER)) {
            m_strCurPath += STR_PATH_SEPARATER;
        }
        m_strCurPath += m_adapter.get(iPosition);
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "before m_strCurPath = " + m_strCurPath);
        }

        m_strCurPath = JniHelper.resolveSymLink(m_strCurPath);
        m_strCurPath = getCanonicalPath(m_strCurPath);
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "after m_strCurPath = " + m_strCurPath);
        }
    }

    /**
     * Returns false, with an alert, when already at the topmost directory. Otherwise it cuts the
     * path at its last "/" and clamps the result to the topmost path when that path compares
     * greater as a string.
     */
    private boolean getUpperPath() {
        boolean bCanList;

        int iCompareToResult;
        if (m_strCurPath.equals(m_strTopMostDir)) {
            bCanList = false;
            alert(R.string.vsm_str_file_explorer_alert_is_topmost_dir);
        } else {
            bCanList = true;
            int iFoundPos = m_strCurPath.lastIndexOf(BYTE_PATH_SEPARATER);

            String strTemp = m_strCurPath.substring(0, iFoundPos);
            // The clamp also covers children of the root. Example: "/data" with topmost "/" gives
            // parent "", and "/".compareTo("") is positive, so the path becomes "/". With topmost
            // "/sdcard" and path "/sdcard/DCIM", the parent equals the topmost path (result 0), so
            // it is kept.
            iCompareToResult = m_strTopMostDir.compareTo(strTemp);

            if (iCompareToResult > 0) {
                m_strCurPath = m_strTopMostDir;
            } else {
                m_strCurPath = m_strCurPath.substring(0, iFoundPos);
            }
        }

        return bCanList;
    }

    /**
     * Saves the path first, because getSubPath changes it before anything is known. A file entry
     * or an unreadable directory makes listCurDir fail, and restoring keeps the field in step with
     * the listing still shown.
     */
    private void goToSubDir(int iPosition) {
        String strOriginCurPath = m_strCurPath;

        getSubPath(iPosition);
        if (!listCurDir()) {
            m_strCurPath = strOriginCurPath;
        }
    }

    /**
     * Lists only when getUpperPath actually moved, and restores the old path if the parent cannot
     * be listed.
     */
    private void goToUpperDir() {
        String strOriginCurPath = m_strCurPath;

        if (getUpperPath()) {
            if (!listCurDir()) {
                m_strCurPath = strOriginCurPath;
            }
        }
    }

    /**
     * Binds the views, registers this activity as click listener and creates the adapter on every
     * creation. Intent parsing and the first listing run only when isConfigurationChanged() is
     * false; otherwise onRestoreInstanceState lists the saved path. If the start directory cannot
     * be listed, it falls back to the root.
     */
    private void initWindow() {
        m_textView = (TextView) findViewById(R.id.id_file_explorer_cur_path);
        m_listView = (ListView) findViewById(R.id.id_file_explorer_file_list);
        m_listView.setOnItemClickListener(this);
        m_btnCancel = (Button) findViewById(R.id.id_file_explorer_cancel);
        m_btnOk = (Button) findViewById(R.id.id_file_explorer_ok);
        m_btnCancel.setOnClickListener(this);
        m_btnOk.setOnClickListener(this);
        m_strToUpperFolder = getResources().getString(R.string.vsm_str_file_explorer_to_upper);
        m_adapter = new FEItemsAdapter(this);

        if (!isConfigurationChanged()) {
            parseParams(); // Must be executed before "listCurDir"

            if (!listCurDir()) {
                m_strCurPath = STR_PATH_ROOT;
                listCurDir();
            }
        }
    }

    /**
     * The path label changes only on success, so after a failure it still shows the directory on
     * screen.
     */
    private boolean listCurDir() {
        boolean bReturn = listFiles(m_strCurPath);
        if (bReturn) {
            updateCurPath();
        }

        return bReturn;
    }

    /**
     * True only for a readable directory whose listing is not null. A path that is not a directory
     * returns false with no alert. An unreadable directory returns false with the "cannot open"
     * alert and leaves the previous rows in place.
     */
    private boolean listFiles(String strPath) {
        boolean bFiles = false;

        File f = new File(strPath);
        if (f.isDirectory()) {
            File[] files = f.listFiles();

            if (!f.canRead() || (files == null)) {
                alert(R.string.vsm_str_file_explorer_alert_cannot_open_cur_dir);
            } else {
                fill(files);
                bFiles = true;
            }
        }

        return bFiles;
    }

    /**
     * Absent extras leave the field defaults: the default filter and "/" for both paths. Trailing
     * slashes are stripped, and a value made only of slashes becomes the root. Example: "/sdcard/"
     * becomes "/sdcard", and "//" becomes "/".
     */
    private void parseParams() {
        Intent intent = this.getIntent();

        m_iFileType = intent.getByteExtra(FILE_EXPLORER_KEY_FILE_TYPE, FILE_TYPE_DEFAULT);

        String strTemp = intent.getStringExtra(FILE_EXPLORER_KEY_START_DIR);
        if (strTemp != null) {
            m_strCurPath = trimRight(strTemp, '/');
            if (m_strCurPath == null) { // It is root path
                m_strCurPath = STR_PATH_ROOT;
            }
        }

        strTemp = intent.getStringExtra(FILE_EXPLORER_KEY_TOPMOST_DIR);
        if (strTemp != null) {
            m_strTopMostDir = trimRight(strTemp, '/');
            if (m_strTopMostDir == null) { // It is root path
                m_strTopMostDir = STR_PATH_ROOT;
            }
        }
    }

    /**
     * Returns strSrc without its trailing run of cTrimmed, or null if the string is empty or made
     * only of that character. Example: "/a//" stops at index 1 and gives "/a".
     */
    private String trimRight(String strSrc, char cTrimmed) {
        int iLen = strSrc.length() - 1;
        int i = strSrc.length() - 1;

        for (; i >= 0; i--) {
            if (strSrc.charAt(i) != cTrimmed) {
                break;
            }
        }

        if (i >= 0) {
            strSrc = strSrc.substring(0, i + 1);
        } else {
            strSrc = null;
        }

        return strSrc;
    }

    /**
     * The label resource is a format string, and the current path fills its placeholder.
     */
    private void updateCurPath() {
        String text = String.format(getResources().getString(
                R.string.vsm_str_file_explorer_cur_path), m_strCurPath);
        m_textView.setText(text);
    }

    @Override
    public void onClick(View v) {
        if (v.equals(m_btnCancel)) {
            closeWidget(FILE_EXPLORER_CANCEL);
        } else if (v.equals(m_btnOk)) {
            closeWidget(Activity.RESULT_OK);
        }
    }

    /**
     * If canCreate from ActivityEx refuses, the method returns before any layout or fields are set
     * up.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!canCreate(savedInstanceState)) {
            return;
        }
        setContentView(R.layout.vsm_file_explorer);

        initWindow();

        Customization config = Customization.getInstance(this);
        if(config.isFeatureEnabled(Customization.CustomizedFeature.FEATURE_SHOW_SUB_TITLE)) {
            // Adds a subtitle after the activity title only when the customization feature is on.
            setTitle(getTitle() + " :: " + getString(R.string.vsm_str_fe));
        }
    }

    /**
     * Detaches the listeners and clears every reference before super.onDestroy, so the views and
     * adapter no longer point back to this activity.
     */
    @Override
    public void onDestroy() {
        if (m_btnCancel != null) {
            m_btnCancel.setOnClickListener(null);
        }
        if (m_btnOk != null) {
            m_btnOk.setOnClickListener(null);
        }
        if (m_listView != null) {
            m_listView.setOnItemClickListener(null);
        }

        m_strTopMostDir = null;

        m_strCurPath = null;

        m_strToUpperFolder = null;

        m_listView = null;

        m_textView = null;

        m_adapter = null;

        m_btnOk = null;

        m_btnCancel = null;

        super.onDestroy();
    }

    /**
     * Position 0 is the up row only when not at the topmost directory. Otherwise every position, 0
     * included, is a directory entry and is passed to goToSubDir.
     */
    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        if (position == 0 && !m_strCurPath.equals(m_strTopMostDir)) {
            goToUpperDir();
        } else {
            goToSubDir(position);
        }
    }

    /**
     * Back goes up one level instead of finishing. It is consumed even at the topmost directory,
     * where getUpperPath shows an alert. Other keys get the default handling.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean bRet = true;

        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            goToUpperDir();
            break;
        default:
            bRet = super.onKeyUp(keyCode, event);
            break;
        }

        return bRet;
    }

    /**
     * Runs after onCreate, so initWindow has already created the views and adapter. This is where
     * the list is filled after a configuration change, falling back to the root if the saved path
     * cannot be listed.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            m_iFileType = savedInstanceState.getByte(STR_KEY_FILE_TYPE);

            m_strCurPath = savedInstanceState.getString(STR_KEY_CUR_PATH);

            m_strTopMostDir = savedInstanceState.getString(STR_KEY_TOP_PATH);

            m_strToUpperFolder = savedInstanceState.getString(STR_KEY_TO_UPPER_FOLDER);
        }

        if (!listCurDir()) {
            m_strCurPath = STR_PATH_ROOT;
            listCurDir();
        }
    }

    /**
     * Saves the four values that onRestoreInstanceState reads back under the same keys.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (outState != null) {
            outState.putByte(STR_KEY_FILE_TYPE, m_iFileType);

            outState.putString(STR_KEY_CUR_PATH, m_strCurPath);

            outState.putString(STR_KEY_TOP_PATH, m_strTopMostDir);

            outState.putString(STR_KEY_TO_UPPER_FOLDER, m_strToUpperFolder);
        }
    }

    /**
     * Adapter over FEItemsArray that shows each row's name and an icon chosen by item type. The
     * four icons are decoded once, in the constructor. fill adds only ITEM_TO_UPPER, ITEM_DIR and
     * ITEM_UNKNOWN.
     */
    private static class FEItemsAdapter extends BaseAdapter {
        public static final int ITEM_TO_UPPER = 0;
        public static final int ITEM_DISK = 1;
        public static final int ITEM_DIR = 2;
        public static final int ITEM_UNKNOWN = 3;

        private Bitmap m_bmpDisk = null; // disk icon
        private Bitmap m_bmpDir = null; // dir icon
        private Bitmap m_bmpUnknown = null; // unknown icon
        private Bitmap m_bmpGotoUpper = null; // goto upper icon

        private FEItemsArray m_arrayItems = null;

        private LayoutInflater m_inflater;

        static class ViewHolder {
            ImageView m_icon;
            TextView m_text;
        }

        public FEItemsAdapter(Context context) {
            m_inflater = LayoutInflater.from(context);

            Resources r = context.getResources();

            m_bmpDisk = BitmapFactory.decodeResource(r, R.drawable.vsm_fse_disk);
            m_bmpDir = BitmapFactory.decodeResource(r, R.drawable.vsm_fse_dir);
            m_bmpUnknown = BitmapFactory.decodeResource(r, R.drawable.vsm_fse_unknown);
            m_bmpGotoUpper = BitmapFactory.decodeResource(r, R.drawable.vsm_fse_to_upper);

            m_arrayItems = new FEItemsArray();
        }

        public void addItem(String strName, int iType) {
            m_arrayItems.addItem(strName, iType);
        }

        public String get(int i) {
            return m_arrayItems.getItemName(i);
        }

        @Override
        public int getCount() {
            return m_arrayItems.getItemsNum();
        }

        @Override
        public Object getItem(int i) {
            return i; // not used
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Reuses a recycled row through the ViewHolder stored in its tag, so findViewById runs
         * only when a row is inflated.
         */
        @Override
        public View getView(int iPosition, View view, ViewGroup parent) {
            ViewHolder holder;

            if (view == null) {
                view = m_inflater.inflate(R.layout.vsm_file_explorer_item, null);

                holder = new ViewHolder();
                holder.m_icon = (ImageView) view.findViewById(R.id.id_file_explorer_file_type);
                holder.m_text = (TextView) view.findViewById(R.id.id_file_explorer_file_name);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            holder.m_text.setText(m_arrayItems.getItemName(iPosition));

            Bitmap bm = m_bmpUnknown;
            switch (m_arrayItems.getItemType(iPosition)) {
            case ITEM_TO_UPPER:
                bm = m_bmpGotoUpper;
                break;
            case ITEM_DIR:
                bm = m_bmpDir;
                break;
            case ITEM_DISK:
                bm = m_bmpDisk;
                break;
            case ITEM_UNKNOWN:
            default:
                bm = m_bmpUnknown;
            }
            holder.m_icon.setImageBitmap(bm);

            // Sets the background level from the row's place. A lone row gets 3, the first of
            // several gets 1, the last gets 2 and middle rows get 0. Example: with 4 rows the
            // levels are 1, 0, 0, 2.
            Drawable dw = view.getBackground();
            if (iPosition == 0) {
                dw.setLevel(getCount() > 1 ? 1 : 3);
            } else if (iPosition == getCount() - 1) {
                dw.setLevel(2);
            } else {
                dw.setLevel(0);
            }

            return view;
        }

        /**
         * Replaces the backing array with a fresh one of LEN_INIT slots and tells the list its
         * data changed.
         */
        public void reset() {
            m_arrayItems.reset();
            notifyDataSetChanged();
        }

        public void sort(int iFrom, int iTo) {
            m_arrayItems.sort(iFrom, iTo);
        }

        /**
         * Growable array of Item objects created ahead of time; m_iItemsNum counts the used slots.
         * It starts with 20 slots and grows by 30. Example: the 21st addItem expands it to 50
         * slots before writing.
         */
        private static class FEItemsArray {

            // Item class
            private static class Item {
                public String m_strItemName = null;
                public int m_iItemType;
            }

            // The initialize length of item array
            private static final int LEN_INIT = 20;

            // The increase step length of item array
            private static final int INC_STEP = 30;

            private int m_iItemsNum = 0;

            private Item[] m_items = null;

            public FEItemsArray() {
                reset();
            }

            private Item[] allocItemsMem(int iItemNumToAlloc) {
                Item[] items = new Item[iItemNumToAlloc];

                for (int i = 0; i < iItemNumToAlloc; i++) {
                    items[i] = new Item();
                }

                return items;
            }

            /**
             * Allocates a larger array of fresh Items, then copies the existing Item references
             * over its first slots, so names already stored are kept.
             */
            private void expandArray() {
                int iLenOrigin = m_items.length;

                Item[] items = allocItemsMem(iLenOrigin + INC_STEP);

                System.arraycopy(m_items, 0, items, 0, iLenOrigin);

                m_items = items;
            }

            /**
             * Writes into the Item already in the next free slot instead of creating a new one.
             */
            public void addItem(String strName, int iType) {
                if (m_iItemsNum >= m_items.length) {
                    expandArray();
                }

                m_items[m_iItemsNum].m_strItemName = strName;
                m_items[m_iItemsNum].m_iItemType = iType;

                m_iItemsNum++;
            }

            /**
             * Positions at or beyond the item count give null.
             */
            public String getItemName(int iPosition) {
                String strRet = null;

                if (iPosition < m_iItemsNum) {
                    strRet = m_items[iPosition].m_strItemName;
                }

                return strRet;
            }

            /**
             * Positions at or beyond the count give -1, which falls to the default branch in
             * getView and shows the unknown icon.
             */
            public int getItemType(int iPosition) {
                int iRet = -1;

                if (iPosition < m_iItemsNum) {
                    iRet = m_items[iPosition].m_iItemType;
                }

                return iRet;
            }

            public int getItemsNum() {
                return m_iItemsNum;
            }

            public void reset() {
                m_iItemsNum = 0;
                m_items = allocItemsMem(LEN_INIT);
            }

            /**
             * iTo is exclusive. Arrays.sort on objects is stable, so equal names keep their
             * insertion order.
             */
            public void sort(int iFrom, int iTo) {
                Arrays.sort(m_items, iFrom, iTo, new ItemComparator());
            }

            private static class ItemComparator implements Comparator, Serializable {
                private void writeObject(ObjectOutputStream out) {
                }

                private void readObject(ObjectInputStream in) {
                }

                /**
                 * Items or names that are null sort first. Otherwise names use String.compareTo,
                 * which is case-sensitive: "B" sorts before "a".
                 */
                @Override
                public int compare(Object o1, Object o2) {
                    int iRet = 0;
                    Item item1 = (Item) o1;
                    Item item2 = (Item) o2;
                    if ((item1 == null) || (item1.m_strItemName == null)) {
                        iRet = -1;
                    } else if ((item2 == null) || (item2.m_strItemName == null)) {
                        iRet = 1;
                    } else {
                        iRet = item1.m_strItemName.compareTo(item2.m_strItemName);
                    }

                    return iRet;
                }
            }
        }
    } // end of static class FEItemsAdapter
}
