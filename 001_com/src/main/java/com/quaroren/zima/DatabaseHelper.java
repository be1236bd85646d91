/*
 * Owns the app's local SQLite schema through Android's SQLiteOpenHelper. onCreate builds forty-six
 * tables from fixed CREATE statements. onUpgrade walks an old schema version forward one step at a
 * time, mostly by dropping a table and re-creating it from a statement that repeats the one in
 * onCreate. dropAllTables names the same forty-six tables as onCreate, so together they reset the
 * database; onUpgrade falls back to that reset at version 56 and whenever the stepped version does
 * not end equal to newVersion. rebuildTable, fed by getColumnNames, is the one path here that
 * changes a table's structure while keeping its rows.
 */
package com.quaroren.zima;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Holds no fields of its own, so every method works only on the SQLiteDatabase handed to it. All
 * state lives in the database file and in the schema version that SQLiteOpenHelper stores in it.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Hands every argument to SQLiteOpenHelper unchanged. The version given here becomes
     * newVersion in onUpgrade. Since the stepped chain there ends at 64, any other value makes
     * every upgrade finish with the full reset at the end of onUpgrade.
     */
    public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int
            version) {
        super(context, name, factory, version);
    }

    /**
     * 删除所有表
     */
    private void dropAllTables(SQLiteDatabase sqLiteDatabase)
    {
        // Drops the tables in the same order onCreate creates them, and the two lists hold the
        // same forty-six names. IF EXISTS lets this run on a database where some tables were never
        // made. A table added to onCreate must also be added here. Otherwise a reset leaves the
        // old table in place, and onCreate's IF NOT EXISTS keeps its old structure.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS Company");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS Station");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS Device");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS WorkSheel");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS OperateLog");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS Operator");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS InitOrResetLockNKey");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS LoginUser");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS TaskNotification");
        // NewNkey must be gone before onCreate runs again. Its CREATE statement has no IF NOT
        // EXISTS, so it raises an SQLException on a table that still exists.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS NewNkey");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS OperFuncAuth");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS OperFuncAuth1");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS BleKey");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS Config");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS Keys");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS OperatorKey");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS KeyDist");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS LockAuth");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS AuthLockNKey");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS ShellLockNKey");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS SysName");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS UrlAddress");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS AuthNotification");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS ImgFile");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS ImgFile1");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS EntryWorker");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS OperDist");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS WorkType");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS Token");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS Holiday");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS OperFailLog");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS TimeInfo");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS InspectItem");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS InspectItem1");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS InspectDetail");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS VerInfo");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS UserPic");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS PhotoData");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS KeySynLog");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS Carrier");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS TroubleItem");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS TroubleItem1");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS KeyboardPwd");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS WorkSheelTemp");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS DeviceType");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS LoginUserCache");
    }

    /**
     * 获取表的所有列名，以逗号分隔；找不到name列时返回null
     */
    protected String getColumnNames(SQLiteDatabase database, String strTableName)
    {
        // 查询Cursor
        Cursor cursor = null;
        // Stays null when the cursor is null or when the query throws before the array is
        // allocated. In those cases the join below returns an empty string, so callers get null
        // only from the early return inside the try.
        String[] result = null;

        try {
            String sql = "PRAGMA table_info(" + strTableName + ")";

            // 查询获取Cursor
            cursor = database.rawQuery(sql, null);

            if (cursor != null) {
                // getColumnIndex returns -1 when the result has no column of that name.
                int nIndex = cursor.getColumnIndex("name");
                // This early return still passes through the finally block, so the cursor is
                // closed here as well.
                if (-1 == nIndex) {
                    return null;
                }

                // Sizing the array from the row count gives exactly one slot per table column, and
                // zero slots for an absent table.
                int count = cursor.getCount();
                result = new String[count];

                int i = 0;
                // On an empty cursor moveToFirst leaves the position after the last row.
                // isAfterLast is then already true, the loop body never runs, and the array stays
                // empty.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    // nIndex was read once above and stays valid for every row, because all rows
                    // of one cursor share the same columns.
                    String strName = cursor.getString(nIndex);

                    result[i] = strName;
                    i++;

                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            // Errors are only printed, and the method goes on to the join with whatever result
            // holds at that point.
            e.printStackTrace();
        } finally {
            // Closes the cursor on every exit: normal completion, the null return and a caught
            // exception.
            if (cursor != null) {
                cursor.close();
            }
        }

        // Joins with bare commas and no separator after the last name. Columns id, name and state
        // give "id,name,state"; an empty or null array gives "".
        String names = "";
        if (null != result) {
            for (int i = 0; i < result.length; i++) {
                // The last name gets no trailing comma because rebuildTable drops this string
                // straight into an INSERT column list and a SELECT list, where a dangling comma is
                // a syntax error.
                if (i == (result.length - 1)) {
                    names = names + result[i];
                }
                else {
                    names = names + result[i] + ",";
                }
            }
        }
        return names;
    }

    /**
     * 把旧表改名为临时表，按新结构建表后复制原有列的数据，再删除临时表
     */
    protected void rebuildTable(SQLiteDatabase database, String strCreateSQL, String strTableName)
    {
        // Any failure inside, SQL or otherwise, is caught and only printed, so the caller cannot
        // tell whether the rebuild happened. On a failure setTransactionSuccessful is skipped, so
        // the rename, create and copy are not committed.
        try {
            // The column list is read before the rename, while the table still has its own name.
            // After the rename the columns would have to be looked up under the _temp name.
            String strCols = getColumnNames(database, strTableName);

            // The rename, create, copy and drop form one transaction. When onUpgrade calls this
            // method, the transaction nests inside the one SQLiteOpenHelper already holds around
            // onUpgrade.
            database.beginTransaction();

            // The temporary name is the table name plus _temp, so OperateLog becomes
            // OperateLog_temp. If a table with that name already exists, the ALTER fails and
            // nothing after it runs.
            String strTempTableName = strTableName + "_temp";
            database.execSQL("ALTER TABLE " + strTableName + " RENAME TO " + strTempTableName);
            // The rename has freed strTableName, so an IF NOT EXISTS clause in the create
            // statement does not skip it. The statement must create a table with exactly the name
            // passed as strTableName, or the insert below has no target.
            database.execSQL(strCreateSQL);
            // Copies only the columns the old table had, matched by name, so the new structure
            // must still contain every one of them or the insert fails. Columns new to the
            // structure get NULL, since the create statements in this file declare no defaults.
            // Example: old columns a and b give INSERT INTO T (a,b) SELECT a,b FROM T_temp. Two
            // old rows that collide on the new primary key also make the insert fail.
            database.execSQL("INSERT INTO " + strTableName + " (" + strCols + ")  SELECT " + strCols + " FROM " + strTempTableName);
            // The old rows now live in the new table. The renamed copy is dropped only after the
            // insert has succeeded, since a throw skips this line.
            database.execSQL("DROP TABLE IF EXISTS " + strTempTableName);
            // Reached only when every statement above ran without throwing, so only a complete
            // rebuild is marked for commit.
            database.setTransactionSuccessful();
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on success and failure alike, so every beginTransaction above is matched by
            // this call.
            database.endTransaction();
        }
    }
    /**
     * SQLiteOpenHelper calls this when the database is first created, and onUpgrade calls it again
     * after dropAllTables. Each table here except NewNkey uses IF NOT EXISTS, so an existing table
     * keeps its old structure. Changing a structure therefore needs a matching drop or rebuild
     * step in onUpgrade as well as the edit here. The statements for WorkSheel, Operator,
     * OperateLog, KeyDist and others are repeated as text in onUpgrade and must be kept identical
     * to these.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // The key column is written as a single-quoted string. SQLite accepts a quoted string
        // where an identifier is expected and reads it as the column name; the table-level keys
        // below use the same form. With companyno as the key, a plain INSERT of a second row with
        // the same companyno is rejected.
        sqLiteDatabase.execSQL("create table if not exists Company (address varchar, type " +
                "varchar, companyno varchar, companyname varchar, provinceno "
                + "varchar, cityno varchar, countyno varchar, contacts varchar, phone "
                + "varchar, companyshortname varchar,PRIMARY KEY ('companyno'))");
        // Station rows are keyed by stationNo alone, with companyNo as an ordinary column, so one
        // station number can be stored only once across all companies.
        sqLiteDatabase.execSQL("create table if not exists Station (state integer, stationName "
                + "varchar, stationNo varchar, lat REAL, lng REAL, alt REAL, "
                + "companyNo varchar, stationAb varchar,sno varchar,"
                + "PRIMARY KEY ('stationNo'))");
        // Device rows are keyed by deviceNo alone. deviceType is a plain integer column and
        // nothing in the schema ties it to the type key of DeviceType.
        sqLiteDatabase.execSQL("create table if not exists Device (devicename varchar, "
                + "stationNo varchar, deviceNo varchar, deviceId varchar, companyNo "
                + "varchar,deviceType integer, PRIMARY KEY ('deviceNo'))");
        // WorkSheel is keyed by the triple uid, planType and deviceNo, so one uid can have several
        // rows as long as the plan type or the device differs. This text reappears as
        // strWorkSheelSQL in many onUpgrade steps, and each copy must change with it.
        sqLiteDatabase.execSQL("create table if not exists WorkSheel (uid varchar, companyNo "
                + "varchar, stationNo varchar, deviceNo varchar, applyComNo varchar, "
                + "applyOperNo varchar, applyTime varchar, authComNo varchar, "
                + "authOperNo varchar, authTime varchar, authResult integer, state "
                + "integer, startTime varchar, endTime varchar, content varchar, reason "
                + "varchar, planType integer, workType integer, finishtime varchar, "
                + "finishB REAL, finishL REAL, finishAddr varchar, firstAuthState integer, "
                + "firstAuthOperNo varchar, firstAuthTime varchar, firstAuthComNo varchar,"
                + " allocatState integer, allocatTime varchar, allocatOperNo varchar,"
                + " allocatComNo varchar, allocatRemark varchar, carrier integer ,"
                + "hintFlag integer ,kbpwd varchar, destB REAL, destL REAL, destAddr varchar,"
                + " mac varchar, workerNo varchar, signState integer, signTime varchar, "
                + "PRIMARY KEY ('uid','planType','deviceNo'))");
        // Two log rows clash only when lockNo, operTime, operatorId, operType and keyId are all
        // equal, so one lock can hold many rows. The 39 and 40/41 upgrade steps copy existing rows
        // into this structure with rebuildTable. Any column dropped from here would make that copy
        // fail.
        sqLiteDatabase.execSQL("create table if not exists OperateLog (lockId varchar, lockNo varchar,"
                + " operatorNo varchar, operTime varchar, operType integer, uploadTime "
                + "integer, reason varchar, state integer,operatorId integer,"
                + "openType integer,keyId integer,lng REAL, lat REAL, alt REAL, battery integer, PRIMARY KEY ('lockNo','operTime',"
                + "'operatorId','operType','keyId'))");
        //创建操作员表
        sqLiteDatabase.execSQL("create table if not exists Operator (state integer, type integer, "
                + "pwd varchar, phone varchar, idno varchar, passport varchar, "
                + "operatorNo varchar, operatorName varchar, companyNo "
                + "varchar, sex integer,operatorId integer,email varchar,vendor varchar,vendorName varchar,phoneSerial varchar,"
                + "PRIMARY KEY ('operatorId','operatorNo'))");
        // Keyed by lockId together with type, so a lock holds at most one lockNKey and radom16
        // pair for each type value.
        sqLiteDatabase.execSQL("create table if not exists InitOrResetLockNKey (lockId varchar, "
                + "lockNKey varchar,radom16 varchar,type integer,PRIMARY KEY ('lockId',"
                + "'type'))");
        //登录记录信息
        sqLiteDatabase.execSQL("create table if not EXISTS LoginUser(phone varchar,"
                + "pas varchar," +
                "time integer,operatorName varchar,companyNo varchar,operatorNo varchar,"
                + "operatorId integer,type integer,pubkey varchar,PRIMARY KEY ('phone'))");
        //任务提示
        sqLiteDatabase.execSQL("create table if not EXISTS TaskNotification(operatorNo varchar,"
                + "pendingSize " +
                "integer,approvedSize integer,rejectedSize integer,auditSize "
                + "integer,PRIMARY KEY ('operatorNo'))");
        //SQL 自增创建
        sqLiteDatabase.execSQL("create table NewNkey (_id integer primary key autoincrement,"
                + " lockId varchar, " +
                "newNKey varchar, time varchar)");
        //功能权限表
        sqLiteDatabase.execSQL("create table if not EXISTS OperFuncAuth(id integer,"
                + "operatorNo varchar," +
                "funcType integer,funcLevel integer,funcValue varchar,PRIMARY KEY ('id'))");
        //功能权限表
        sqLiteDatabase.execSQL("create table if not EXISTS OperFuncAuth1(id integer,"
                + "operatorNo varchar," +
                "funcType integer,funcLevel integer,funcValue varchar,PRIMARY KEY ('id'))");
        //蓝牙钥匙表
        sqLiteDatabase.execSQL("create table if not EXISTS BleKey(keyMac varchar,"
                + "keyName varchar,keyId varchar,PRIMARY KEY ('keyMac'))");
        //配置表
        sqLiteDatabase.execSQL("create table if not EXISTS Config(id integer,"
                + "companyNo varchar," +
                "configId integer," +
                "value varchar,unitName varchar,PRIMARY KEY ('companyNo','configId'))");
        //钥匙表
        sqLiteDatabase.execSQL("create table if not EXISTS Keys(id integer,"
                + "companyNo varchar," +
                "keyNo varchar," +
                "keyName varchar,keyId varchar,PRIMARY KEY ('keyId'))");
        //操作员钥匙关系表
        sqLiteDatabase.execSQL("create table if not EXISTS OperatorKey(id integer,"
                + "companyNo varchar," +
                "operatorNo varchar," +
                "keyNo varchar,keyComNo varchar,PRIMARY KEY ('operatorNo','keyNo'))");
        //钥匙部门分配表
        sqLiteDatabase.execSQL("create table if not EXISTS KeyDist(id integer,"
                + "authOperNo varchar," +
                "keyNo varchar," +
                "companyNo varchar,treeNo varchar,PRIMARY KEY ('authOperNo','keyNo','treeNo'))");
        //锁授权表
        sqLiteDatabase.execSQL("create table if not EXISTS LockAuth(lockNo varchar,"
                + "lockId varchar," +
                "operId varchar," +
                "authType integer,authValue1 varchar,authValue2 varchar,"
                +
                "state integer,times integer,operTimes integer,timesFlag "
                + "integer,mac varchar,PRIMARY KEY ('operId',"
                +
                "'lockNo','authType','authValue1','authValue2'))");
        // AuthLockNKey and ShellLockNKey share the same two-column shape, each keyed by lockId, so
        // each holds at most one lockNKey per lock.
        sqLiteDatabase.execSQL("create table if not exists AuthLockNKey (lockId varchar, "
                + "lockNKey varchar,PRIMARY KEY ('lockId'))");
        // Separate from AuthLockNKey, so a lock can have an entry in each table without either
        // overwriting the other.
        sqLiteDatabase.execSQL("create table if not exists ShellLockNKey (lockId varchar, "
                + "lockNKey varchar,PRIMARY KEY ('lockId'))");
        //系统名称
        sqLiteDatabase.execSQL("create table if not EXISTS SysName(no varchar,id "
                + "varchar,name varchar,PRIMARY KEY ('no'))");
        //URL地址表
        sqLiteDatabase.execSQL("create table if not EXISTS UrlAddress(urlName varchar,"
                + "urlAddress varchar,urlType integer,PRIMARY KEY ('urlName'))");
        //授权通知
        sqLiteDatabase.execSQL("create table if not EXISTS AuthNotification(operatorNo "
                + "varchar,deviceNo varchar," +
                "notifyTIme varchar,startTime varchar,endTime "
                + "varchar,type integer,PRIMARY KEY ('operatorNo','deviceNo',"
                +
                "'startTime','endTime'))");
        //图片数据表结构
        sqLiteDatabase.execSQL("create table if not EXISTS ImgFile(id Integer ,sheeluid "
                + "varchar,filetype Integer ,fileindex Integer ,filename "
                + "varchar,lockno varchar,remark varchar,"
                + "PRIMARY KEY ('sheeluid','filetype','fileindex',"
                + "'filename','lockno'))");
        //所需图片数据表结构
        sqLiteDatabase.execSQL("create table if not EXISTS ImgFile1(id Integer ,"
                + "sheeluid varchar,filetype Integer ,"
                + "fileindex Integer ,filename varchar,lockno varchar,remark varchar,capTime varchar,"
                + "lng REAL,lat REAL,alt REAL,"
                + "PRIMARY KEY ('sheeluid','filetype','fileindex','lockno'))");
        //进入作业工单人员信息
        sqLiteDatabase.execSQL("create table if not EXISTS EntryWorker(id Integer ,"
                + "sheeluid varchar,"
                + "workerindex Integer ,workerId varchar ,workerPhone varchar,workerName varchar,"
                + "imgFile varchar,operatorNo varchar ,type Integer ,operType Integer ,"
                + "operTime varchar ,"
                + "PRIMARY KEY ('sheeluid','workerindex','workerId','workerPhone','workerName'))");
        //部门授权数据表结构
        sqLiteDatabase.execSQL("create table if not EXISTS OperDist(id Integer ,"
                + "authOperNo varchar,"
                + "operatorNo varchar ,companyNo varchar,treeNo varchar,"
                + "PRIMARY KEY ('treeNo','operatorNo'))");
        //作业类别
        sqLiteDatabase.execSQL("create table if not EXISTS WorkType(type Integer ,"
                + "planType Integer,typeName varchar ,PRIMARY KEY ('type','typeName'))");
        //Token数据表
        sqLiteDatabase.execSQL("create table if not EXISTS Token(operatorNo varchar ,"
                + "token varchar ,deviceType Integer ,isUpload Integer,"
                + "PRIMARY KEY ('token'))");

        // The id column is outside the key and has no autoincrement, so it holds whatever the
        // writer supplies. Uniqueness comes only from the companyNo and holiday pair.
        sqLiteDatabase.execSQL("create table if not EXISTS Holiday(id Integer ,"
                + "companyNo varchar ,holiday varchar ,holidayType Integer,"
                + "PRIMARY KEY ('companyNo','holiday'))");

        // Failure rows are unique per operatorNo, deviceId, operTime and keyId. operType and
        // failtype are outside the key, so a second failure of another kind at the same time and
        // with the same key clashes with the first.
        sqLiteDatabase.execSQL("create table if not EXISTS OperFailLog(id  Integer ,"
                + "operatorNo  varchar ,deviceNo  varchar ,deviceId  "
                + "varchar,keyId  varchar,operTime  varchar,uploadTime  varchar,operType  "
                + "Integer,operReason  varchar,remark  varchar,failtype  Integer,"
                + "faildetail  varchar,"
                + "PRIMARY KEY ('operatorNo','deviceId','operTime','keyId'))");
        // One row per cloudTime value. The 50 and 51 upgrade steps drop and re-create this table,
        // so its rows do not survive those steps.
        sqLiteDatabase.execSQL("create table if not EXISTS TimeInfo(cloudTime  varchar ,"
                + "cloudZone  Integer ,"
                + "cloudDst  Integer ,time  varchar,zone  Integer,dst  Integer,"
                + "ticker  varchar,cloudTimestamp  varchar,timestamp  "
                + "varchar,PRIMARY KEY ('cloudTime'))");
        // Items are unique by the itemTitle and itemDetail pair. itemId and itemIndex are plain
        // columns, so two items with the same title and detail cannot coexist even with different
        // ids.
        sqLiteDatabase.execSQL("create table if not EXISTS InspectItem(id  Integer ,"
                + "itemId  Integer ,"
                + "itemIndex  Integer ,itemType  Integer,itemTitle  varchar,itemDetail  "
                + "varchar,"
                + "showImg  Integer,showSel  Integer,showRemark  Integer,selectItem  "
                + "varchar,"
                + "PRIMARY KEY ('itemTitle','itemDetail'))");
        // Repeats InspectItem's columns and adds per-sheet results and location fields. sheeluid
        // joins the key, so the same title and detail pair can appear once for each sheeluid.
        sqLiteDatabase.execSQL("create table if not EXISTS InspectItem1(id  Integer ,"
                + "itemId  Integer ,"
                + "itemIndex  Integer ,itemType  Integer,itemTitle  varchar,itemDetail  "
                + "varchar,"
                + "showImg  Integer,showSel  Integer,showRemark  Integer,selectItem  "
                + "varchar,isOk  varchar,"
                + "path  varchar,selectItem1  varchar,remark  varchar,sheeluid  "
                + "varchar,"
                + "lat  REAL,lng  REAL,alt  REAL,status  Integer,capTime  "
                + "varchar,isUpload  Integer,"
                + "PRIMARY KEY ('sheeluid','itemTitle','itemDetail'))");
        // Holds at most one detail row for each itemId within a sheeluid.
        sqLiteDatabase.execSQL("create table if not EXISTS InspectDetail(id  Integer ,"
                + "sheeluid  varchar ,itemId  Integer ,selectItem  "
                + "varchar,imgIndex  Integer,status  Integer,remark  "
                + "varchar,"
                + "PRIMARY KEY ('sheeluid','itemId'))");
        // Keyed by verType and nowVer, so one version type can hold one row per nowVer value.
        sqLiteDatabase.execSQL("create table if not EXISTS VerInfo(verType  Integer ,"
                + "nowVer  Integer ,minVer  Integer ,maxVer  Integer ,appVer  Integer ,"
                + "appMinVer  Integer ,updateUrl  varchar ,verDetail  varchar ,PRIMARY KEY ('verType','nowVer'))");
        //用户自定义头像
        sqLiteDatabase.execSQL("create table if not EXISTS UserPic(pic_name  varchar ,"
                + "phone  varchar ,pid  varchar ,img_path  varchar ,img  BLOB ,"
                + "PRIMARY KEY ('phone','pic_name'))");
        // Rows are unique by the uuid and path pair. imgIndex is outside the key, so two indexes
        // pointing at the same path under one uuid clash.
        sqLiteDatabase.execSQL("create table if not EXISTS PhotoData(imgIndex  Integer ,"
                + "path  varchar ,uuid  varchar ,PRIMARY KEY ('uuid','path'))");
        // Keyed by keyId and afterTime. The 39 upgrade step creates the same table only when it is
        // missing, so the two texts must stay identical.
        sqLiteDatabase.execSQL("create table if not EXISTS KeySynLog(id  Integer ,"
                + "companyNo  varchar ,operatorNo  varchar ,keyNo  varchar,keyId  "
                + "varchar,beforeTime  varchar,afterTime  varchar,keyModal  varchar,keyVer  "
                + "varchar,"
                + "state  Integer,PRIMARY KEY ('keyId','afterTime'))");

        // The key is the id and name pair, so the same id stored with two different names gives
        // two rows.
        sqLiteDatabase.execSQL("create table if not EXISTS Carrier(id  Integer ,name  "
                + "varchar ,"
                + "PRIMARY KEY ('id','name'))");

        // Unique by itemIndex and itemTitle. companyNo is outside the key, so the same index and
        // title cannot be stored for two companies.
        sqLiteDatabase.execSQL("create table if not EXISTS TroubleItem(id  Integer ,"
                + "itemId  Integer ,"
                + "itemIndex  Integer ,itemType  Integer,companyNo  varchar,itemTitle  "
                + "varchar,itemDetail  varchar,"
                + "PRIMARY KEY ('itemIndex','itemTitle'))");
        // Copies TroubleItem's columns and adds separate in and out capture fields, with sheeluid
        // added to the key. Each sheet can therefore hold its own row per itemIndex and itemTitle.
        sqLiteDatabase.execSQL("create table if not EXISTS TroubleItem1(id  Integer ,"
                + "itemId  Integer ,itemIndex  Integer ,itemType  "
                + "Integer,companyNo  varchar,itemTitle  varchar,itemDetail  "
                + "varchar,remark  varchar,sheeluid  varchar,status  Integer,latIn  REAL,"
                + "lngIn  REAL,capTimeIn  varchar,uploadIn  Integer,pathIn  "
                + "varchar,latOut  REAL,lngOut  REAL,capTimeOut  varchar,uploadOut  "
                + "Integer,pathOut  varchar,ok " +
                "Integer,sel Integer,PRIMARY KEY ('sheeluid','itemIndex','itemTitle'))");

        // Keyed by id alone without autoincrement, so the writer must supply distinct ids. A
        // repeated id is rejected on a plain INSERT.
        sqLiteDatabase.execSQL("create table if not EXISTS KeyboardPwd(id  Integer ,"
                + "lockId  varchar ,keyNum  Integer ,pwd  "
                + "varchar,downFlag  Integer,downTime  varchar,upFlag  Integer,PRIMARY KEY ('id'))");
        // One row per uid, holding only hint flags. It is separate from WorkSheel, whose key also
        // includes planType and deviceNo.
        sqLiteDatabase.execSQL("create table if not exists WorkSheelTemp (uid varchar, "
                + "hintFlag integer ,hintShow integer ,"
                + "PRIMARY KEY ('uid'))");

        // One row per type value. The 53 and 57 upgrade steps both drop and re-create this table
        // from the same text.
        sqLiteDatabase.execSQL("create table if not EXISTS DeviceType(type  Integer ,"
                + "typeName  varchar ,bleLock  Integer ,kbnum  Integer,powermodal  Integer,"
                + "sensormodal  Integer,configmodal  Integer,prover  varchar,updatemodal  "
                + "Integer,"
                + "modal  varchar,blePower  Integer,bleInt  Integer,sensorLevel  Integer,PRIMARY KEY ('type'))");


        // Same columns as LoginUser plus url, and keyed by phone together with url instead of
        // phone alone. One phone can therefore keep a separate cached row for each url.
        sqLiteDatabase.execSQL("create table if not EXISTS LoginUserCache(phone varchar,"
                + "pas varchar," +
                "time integer,operatorName varchar,companyNo varchar,operatorNo varchar,"
                + "operatorId integer,type integer,pubkey varchar,url varchar," +
                "PRIMARY KEY ('phone','url'))");
    }

    /**
     * SQLiteOpenHelper calls this when the stored version is below newVersion. The body is a chain
     * of if blocks rather than a switch. Each block ends by setting oldVersion to a later version,
     * so the following if blocks see it and run too, and one call carries the database through
     * every later step. Most steps drop a table and re-create it, which discards its rows. The
     * first two steps send OperateLog through rebuildTable instead, and creates with IF NOT EXISTS
     * and no drop keep existing rows.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // The oldest version handled step by step. A stored version below 39 matches no block and
        // reaches the full reset at the end. Example: from 39 this block sets 40, the next block
        // accepts 40 and sets 42, and the chain continues up to 64.
        if(39 == oldVersion)
        {
            // KeySynLog is created only when missing and is not dropped first, so an existing
            // KeySynLog keeps both its rows and its structure.
            sqLiteDatabase.execSQL("create table if not EXISTS KeySynLog(id  Integer ,"
                    + "companyNo  varchar ,operatorNo  varchar ,keyNo  varchar,keyId  "
                    + "varchar,beforeTime  varchar,afterTime  varchar,keyModal  varchar,keyVer  "
                    + "varchar,"
                    + "state  Integer,PRIMARY KEY ('keyId','afterTime'))");
            // Same text as WorkSheel in onCreate. The drop just below is what lets this IF NOT
            // EXISTS statement actually apply the structure.
            String strWorkSheelSQL= "create table if not exists WorkSheel (uid varchar, companyNo "
                    + "varchar, stationNo varchar, deviceNo varchar, applyComNo varchar, "
                    + "applyOperNo varchar, applyTime varchar, authComNo varchar, "
                    + "authOperNo varchar, authTime varchar, authResult integer, state "
                    + "integer, startTime varchar, endTime varchar, content varchar, reason "
                    + "varchar, planType integer, workType integer, finishtime varchar, "
                    + "finishB REAL, finishL REAL, finishAddr varchar, firstAuthState integer, "
                    + "firstAuthOperNo varchar, firstAuthTime varchar, firstAuthComNo "
                    + "varchar,"
                    + " allocatState integer, allocatTime varchar, allocatOperNo varchar,"
                    + " allocatComNo varchar, allocatRemark varchar, carrier integer ,"
                    + "hintFlag integer ,kbpwd varchar, destB REAL, destL REAL, destAddr "
                    + "varchar,"
                    + " mac varchar, workerNo varchar, signState integer, signTime varchar, "
                    + "PRIMARY KEY ('uid','planType','deviceNo'))";

            // The drop must come first. With the old table still present, the IF NOT EXISTS create
            // would be skipped and the old columns kept. All WorkSheel rows are lost at this
            // point.
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS WorkSheel");
            sqLiteDatabase.execSQL(strWorkSheelSQL);
            // Must match the Operator statement in onCreate, because the later step for 62 and
            // onCreate both produce Operator from the same text.
            String strOperSQL = "create table if not exists Operator (state integer, type "
                    + "integer, pwd varchar, phone varchar, idno varchar, passport varchar, "
                    + "operatorNo varchar, operatorName varchar, companyNo "
                    + "varchar, sex integer,operatorId integer,email varchar,"
                    + "vendor varchar,vendorName varchar,phoneSerial varchar,"
                    + "PRIMARY KEY ('operatorId','operatorNo'))";

            // Dropping Operator discards every stored operator row before the new structure is
            // created.
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS Operator");
            sqLiteDatabase.execSQL(strOperSQL);
            // OperateLog is rebuilt rather than dropped, so existing log rows are copied into this
            // structure. That only works while the statement still contains every column the old
            // table had.
            String strOperateLogSQL = "create table if not exists OperateLog (lockId varchar, lockNo varchar,"
                    + " operatorNo varchar, operTime varchar, operType integer, uploadTime "
                    + "integer, reason varchar, state integer,operatorId integer,"
                    + "openType integer,keyId integer,lng REAL, lat REAL,"
                    + " alt REAL, battery integer, PRIMARY KEY ('lockNo','operTime',"
                    + "'operatorId','operType','keyId'))";

            // rebuildTable prints and swallows its own errors, so the upgrade continues here even
            // when the rebuild did not happen.
            rebuildTable(sqLiteDatabase, strOperateLogSQL, "OperateLog");

            // Created only when missing, with no drop, so an existing OperFuncAuth1 keeps its
            // rows. Every step from 39 to 43 repeats this same harmless create.
            sqLiteDatabase.execSQL("create table if not EXISTS OperFuncAuth1(id integer,"
                    + "operatorNo varchar," +
                    "funcType integer,funcLevel integer,funcValue varchar,PRIMARY KEY ('id'))");

            //钥匙部门分配表
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS KeyDist");
            // KeyDist is re-created with the authOperNo, keyNo and treeNo key, after the drop on
            // the line above has discarded its rows.
            sqLiteDatabase.execSQL("create table if not EXISTS KeyDist(id integer,"
                    + "authOperNo varchar," +
                    "keyNo varchar," +
                    "companyNo varchar,treeNo varchar,PRIMARY KEY ('authOperNo','keyNo','treeNo'))");
            // Setting 40 rather than 41 is enough, because the next block treats both values
            // alike.
            oldVersion = 40;
        }
        // Accepts both 40 and 41, and is also reached from 39 after the block above. Coming from
        // 39, OperateLog is rebuilt twice; the second time it copies from a table that already has
        // the new structure.
        if(40 == oldVersion || 41 == oldVersion)
        {
            // Same WorkSheel text as in the 39 block and onCreate. Any change to WorkSheel has to
            // be made in every one of these copies.
            String strWorkSheelSQL= "create table if not exists WorkSheel (uid varchar, companyNo "
                    + "varchar, stationNo varchar, deviceNo varchar, applyComNo varchar, "
                    + "applyOperNo varchar, applyTime varchar, authComNo varchar, "
                    + "authOperNo varchar, authTime varchar, authResult integer, state "
                    + "integer, startTime varchar, endTime varchar, content varchar, reason "
                    + "varchar, planType integer, workType integer, finishtime varchar, "
                    + "finishB REAL, finishL REAL, finishAddr varchar, firstAuthState integer, "
                    + "firstAuthOperNo varchar, firstAuthTime varchar, firstAuthComNo "
                    + "varchar,"
                    + " allocatState integer, allocatTime varchar, allocatOperNo varchar,"
                    + " allocatComNo varchar, allocatRemark varchar, carrier integer ,"
                    + "hintFlag integer ,kbpwd varchar, destB REAL, destL REAL, destAddr "
                    + "varchar,"
                    + " mac varchar, workerNo varchar, signState integer, signTime varchar, "
                    + "PRIMARY KEY ('uid','planType','deviceNo'))";

            // Drops WorkSheel again, so rows written between two app versions that both passed
            // through this step are lost as well.
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS WorkSheel");
            sqLiteDatabase.execSQL(strWorkSheelSQL);

            // Re-creates Operator from the same text as the 39 block. When coming from 39,
            // Operator is therefore dropped and created twice in one call.
            String strOperSQL = "create table if not exists Operator (state integer, type "
                    + "integer, pwd varchar, phone varchar, idno varchar, passport varchar, "
                    + "operatorNo varchar, operatorName varchar, companyNo "
                    + "varchar, sex integer,operatorId integer,email varchar,"
                    + "vendor varchar,vendorName varchar,phoneSerial varchar,"
                    + "PRIMARY KEY ('operatorId','operatorNo'))";

            // The drop precedes the create for the same reason as in the 39 block: IF NOT EXISTS
            // would otherwise keep the old table.
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS Operator");
            sqLiteDatabase.execSQL(strOperSQL);
            // Identical to the OperateLog text in onCreate, which rebuildTable needs so the copied
            // rows land in the final structure.
            String strOperateLogSQL = "create table if not exists OperateLog (lockId varchar, lockNo varchar,"
                    + " operatorNo varchar, operTime varchar, operType integer, uploadTime "
                    + "integer, reason varchar, state integer,operatorId integer,"
                    + "openType integer,keyId integer,lng REAL, lat REAL,"
                    + " alt REAL, battery integer, PRIMARY KEY ('lockNo','operTime',"
                    + "'operatorId','operType','keyId'))";

            // A failed rebuild here is printed and ignored, and the upgrade carries on to the next
            // statements.
            rebuildTable(sqLiteDatabase, strOperateLogSQL, "OperateLog");

            // Adds OperFuncAuth1 only when it does not exist yet, leaving existing rows in place.
            sqLiteDatabase.execSQL("create table if not EXISTS OperFuncAuth1(id integer,"
                    + "operatorNo varchar," +
                    "funcType integer,funcLevel integer,funcValue varchar,PRIMARY KEY ('id'))");

            //钥匙部门分配表
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS KeyDist");
            // Re-creates KeyDist empty, because the preceding drop discarded its rows.
            sqLiteDatabase.execSQL("create table if not EXISTS KeyDist(id integer,"
                    + "authOperNo varchar," +
                    "keyNo varchar," +
                    "companyNo varchar,treeNo varchar,PRIMARY KEY ('authOperNo','keyNo','treeNo'))");
            // Moves straight to 42, so this block never falls into itself again and the 42 block
            // runs next.
            oldVersion = 42;
        }
        // From 42 onward the OperateLog rebuild is no longer part of the steps. WorkSheel,
        // Operator and KeyDist are still dropped and re-created here.
        if(42 == oldVersion)
        {
            // Same WorkSheel text again; the drop right below makes it take effect.
            String strWorkSheelSQL= "create table if not exists WorkSheel (uid varchar, companyNo "
                    + "varchar, stationNo varchar, deviceNo varchar, applyComNo varchar, "
                    + "applyOperNo varchar, applyTime varchar, authComNo varchar, "
                    + "authOperNo varchar, authTime varchar, authResult integer, state "
                    + "integer, startTime varchar, endTime varchar, content varchar, reason "
                    + "varchar, planType integer, workType integer, finishtime varchar, "
                    + "finishB REAL, finishL REAL, finishAddr varchar, firstAuthState integer, "
                    + "firstAuthOperNo varchar, firstAuthTime varchar, firstAuthComNo "
                    + "varchar,"
                    + " allocatState integer, allocatTime varchar, allocatOperNo varchar,"
                    + " allocatComNo varchar, allocatRemark varchar, carrier integer ,"
                    + "hintFlag integer ,kbpwd varchar, destB REAL, destL REAL, destAddr "
                    + "varchar,"
                    + " mac varchar, workerNo varchar, signState integer, signTime varchar, "
                    + "PRIMARY KEY ('uid','planType','deviceNo'))";

            // All WorkSheel rows present at version 42 are discarded here.
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS WorkSheel");
            sqLiteDatabase.execSQL(strWorkSheelSQL);

            // Same Operator text as onCreate, applied after the drop below.
            String strOperSQL = "create table if not exists Operator (state integer, type "
                    + "integer, pwd varchar, phone varchar, idno varchar, passport varchar, "
                    + "operatorNo varchar, operatorName varchar, companyNo "
                    + "varchar, sex integer,operatorId integer,email varchar,"
                    + "vendor varchar,vendorName varchar,phoneSerial varchar,"
                    + "PRIMARY KEY ('operatorId','operatorNo'))";

            // Operator rows do not survive this step.
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS Operator");
            sqLiteDatabase.execSQL(strOperSQL);

            // Only creates OperFuncAuth1 when it is missing; existing rows stay.
            sqLiteDatabase.execSQL("create table if not EXISTS OperFuncAuth1(id integer,"
                    + "operatorNo varchar," +
                    "funcType integer,funcLevel integer,funcValue varchar,PRIMARY KEY ('id'))");

            //钥匙部门分配表
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS KeyDist");
            // KeyDist comes back empty with the three-column key.
            sqLiteDatabase.execSQL("create table if not EXISTS KeyDist(id integer,"
                    + "authOperNo varchar," +
                    "keyNo varchar," +
                    "companyNo varchar,treeNo varchar,PRIMARY KEY ('authOperNo','keyNo','treeNo'))");
            // Hands on to the block for 43, which runs next in the same call.
            oldVersion = 43;
        }
        // Version 43 no longer touches Operator. Only OperFuncAuth1, KeyDist and WorkSheel are
        // handled here.
        if(43 == oldVersion)
        {
            // Created only when missing, with no drop, so existing rows are kept.
            sqLiteDatabase.execSQL("create table if not EXISTS OperFuncAuth1(id integer,"
                    + "operatorNo varchar," +
                    "funcType integer,funcLevel integer,funcValue varchar,PRIMARY KEY ('id'))");
            //钥匙部门分配表
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS KeyDist");
            // KeyDist is re-created right after the drop above, so it ends up empty.
            sqLiteDatabase.execSQL("create table if not EXISTS KeyDist(id integer,"
                    + "authOperNo varchar," +
                    "keyNo varchar," +
                    "companyNo varchar,treeNo varchar,PRIMARY KEY ('authOperNo','keyNo','treeNo'))");
            // WorkSheel text identical to onCreate; the drop below is what applies it.
            String strWorkSheelSQL= "create table if not exists WorkSheel (uid varchar, companyNo "
                    + "varchar, stationNo varchar, deviceNo varchar, applyComNo varchar, "
                    + "applyOperNo varchar, applyTime varchar, authComNo varchar, "
                    + "authOperNo varchar, authTime varchar, authResult integer, state "
                    + "integer, startTime varchar, endTime varchar, content varchar, reason "
                    + "varchar, planType integer, workType integer, finishtime varchar, "
                    + "finishB REAL, finishL REAL, finishAddr varchar, firstAuthState integer, "
                    + "firstAuthOperNo varchar, firstAuthTime varchar, firstAuthComNo "
                    + "varchar,"
                    + " allocatState integer, allocatTime varchar, allocatOperNo varchar,"
                    + " allocatComNo varchar, allocatRemark varchar, carrier integer ,"
                    + "hintFlag integer ,kbpwd varchar, destB REAL, destL REAL, destAddr "
                    + "varchar,"
                    + " mac varchar, workerNo varchar, signState integer, signTime varchar, "
                    + "PRIMARY KEY ('uid','planType','deviceNo'))";

            // Existing WorkSheel rows are lost at this step.
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS WorkSheel");
            sqLiteDatabase.execSQL(strWorkSheelSQL);
            // Passes control to the block for 44.
            oldVersion = 44;
        }
        // Version 44 re-creates KeyDist and WorkSheel, discarding the rows of both.
        if(44 == oldVersion)
        {
            //钥匙部门分配表
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS KeyDist");
            // KeyDist is re-created empty after the drop above.
            sqLiteDatabase.execSQL("create table if not EXISTS KeyDist(id integer,"
                    + "authOperNo varchar," +
                    "keyNo varchar," +
                    "companyNo varchar,treeNo varchar,PRIMARY KEY ('authOperNo','keyNo','treeNo'))");
            // Same WorkSheel structure as onCreate, applied through the drop that follows.
            String strWorkSheelSQL= "create table if not exists WorkSheel (uid varchar, companyNo "
                    + "varchar, stationNo varchar, deviceNo varchar, applyComNo varchar, "
                    + "applyOperNo varchar, applyTime varchar, authComNo varchar, "
                    + "authOperNo varchar, authTime varchar, authResult integer, state "
                    + "integer, startTime varchar, endTime varchar, content varchar, reason "
                    + "varchar, planType integer, workType integer, finishtime varchar, "
                    + "finishB REAL, finishL REAL, finishAddr varchar, firstAuthState integer, "
                    + "firstAuthOperNo varchar, firstAuthTime varchar, firstAuthComNo "
                    + "varchar,"
                    + " allocatState integer, allocatTime varchar, allocatOperNo varchar,"
                    + " allocatComNo varchar, allocatRemark varchar, carrier integer ,"
                    + "hintFlag integer ,kbpwd varchar, destB REAL, destL REAL, destAddr "
                    + "varchar,"
                    + " mac varchar, workerNo varchar, signState integer, signTime varchar, "
                    + "PRIMARY KEY ('uid','planType','deviceNo'))";

            // WorkSheel rows are discarded again.
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS WorkSheel");
            sqLiteDatabase.execSQL(strWorkSheelSQL);
            // Leads into the block for 45.
            oldVersion = 45;
        }
        // Version 45 resets Carrier and WorkSheel and adds the two trouble-item tables only if
        // they are missing.
        if(45 == oldVersion)
        {
            //承载工具
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS Carrier");
            // Carrier is re-created empty with the id and name pair as its key.
            sqLiteDatabase.execSQL("create table if not EXISTS Carrier(id  Integer ,name  "
                    + "varchar ,"
                    + "PRIMARY KEY ('id','name'))");

            // WorkSheel text kept identical to onCreate.
            String strWorkSheelSQL= "create table if not exists WorkSheel (uid varchar, companyNo "
                    + "varchar, stationNo varchar, deviceNo varchar, applyComNo varchar, "
                    + "applyOperNo varchar, applyTime varchar, authComNo varchar, "
                    + "authOperNo varchar, authTime varchar, authResult integer, state "
                    + "integer, startTime varchar, endTime varchar, content varchar, reason "
                    + "varchar, planType integer, workType integer, finishtime varchar, "
                    + "finishB REAL, finishL REAL, finishAddr varchar, firstAuthState integer, "
                    + "firstAuthOperNo varchar, firstAuthTime varchar, firstAuthComNo "
                    + "varchar,"
                    + " allocatState integer, allocatTime varchar, allocatOperNo varchar,"
                    + " allocatComNo varchar, allocatRemark varchar, carrier integer ,"
                    + "hintFlag integer ,kbpwd varchar, destB REAL, destL REAL, destAddr "
                    + "varchar,"
                    + " mac varchar, workerNo varchar, signState integer, signTime varchar, "
                    + "PRIMARY KEY ('uid','planType','deviceNo'))";
            // The WorkSheel drop and create discard all rows, as in the earlier steps.
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS WorkSheel");
            sqLiteDatabase.execSQL(strWorkSheelSQL);

            // TroubleItem and TroubleItem1 are created only when missing. The next step drops and
            // re-creates TroubleItem1 anyway, so within one call TroubleItem1 ends up empty
            // regardless.
            sqLiteDatabase.execSQL("create table if not EXISTS TroubleItem(id  Integer ,"
                    + "itemId  Integer ,"
                    + "itemIndex  Integer ,itemType  Integer,companyNo  varchar,itemTitle  "
                    + "varchar,itemDetail  varchar,"
                    + "PRIMARY KEY ('itemIndex','itemTitle'))");
            // This TroubleItem1 text matches onCreate apart from whitespace inside the string,
            // which SQLite ignores.
            sqLiteDatabase.execSQL("create table if not EXISTS TroubleItem1(id  Integer ,"
                    + "itemId  Integer ,itemIndex  Integer ,itemType  "
                    + "Integer,companyNo  varchar,itemTitle  varchar,itemDetail "
                    + " varchar,remark  varchar,sheeluid  varchar,status  Integer,latIn  REAL,"
                    + "lngIn  REAL,capTimeIn  varchar,uploadIn  Integer,pathIn  "
                    + "varchar,latOut  REAL,lngOut  REAL,capTimeOut  varchar,uploadOut  "
                    + "Integer,pathOut  varchar,ok " +
                    "Integer,sel Integer,PRIMARY KEY ('sheeluid','itemIndex','itemTitle'))");
            // Leads into the block for 46.
            oldVersion = 46;
        }
        // Version 46 touches only TroubleItem1.
        if(46 == oldVersion)
        {
            // Discards TroubleItem1 rows so that the IF NOT EXISTS create below applies the
            // current structure.
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS TroubleItem1");
            sqLiteDatabase.execSQL("create table if not EXISTS TroubleItem1(id  Integer ,"
                    + "itemId  Integer ,itemIndex  Integer ,itemType  "
                    + "Integer,companyNo  varchar,itemTitle  varchar,itemDetail "
                    + " varchar,remark  varchar,sheeluid  varchar,status  Integer,latIn  REAL,"
                    + "lngIn  REAL,capTimeIn  varchar,uploadIn  Integer,pathIn  "
                    + "varchar,latOut  REAL,lngOut  REAL,capTimeOut  varchar,uploadOut  "
                    + "Integer,pathOut  varchar,ok " +
                    "Integer,sel Integer,PRIMARY KEY ('sheeluid','itemIndex','itemTitle'))");
            // Leads into the block for 47.
            oldVersion = 47;
        }
        // Version 47 only re-creates WorkSheel.
        if(47 == oldVersion)
        {
            String strWorkSheelSQL= "create table if not exists WorkSheel (uid varchar, companyNo "
                    + "varchar, stationNo varchar, deviceNo varchar, applyComNo varchar, "
                    + "applyOperNo varchar, applyTime varchar, authComNo varchar, "
                    + "authOperNo varchar, authTime varchar, authResult integer, state "
                    + "integer, startTime varchar, endTime varchar, content varchar, reason "
                    + "varchar, planType integer, workType integer, finishtime varchar, "
                    + "finishB REAL, finishL REAL, finishAddr varchar, firstAuthState integer, "
                    + "firstAuthOperNo varchar, firstAuthTime varchar, firstAuthComNo "
                    + "varchar,"
                    + " allocatState integer, allocatTime varchar, allocatOperNo varchar,"
                    + " allocatComNo varchar, allocatRemark varchar, carrier integer ,"
                    + "hintFlag integer ,kbpwd varchar, destB REAL, destL REAL, destAddr "
                    + "varchar,"
                    + " mac varchar, workerNo varchar, signState integer, signTime varchar, "
                    + "PRIMARY KEY ('uid','planType','deviceNo'))";

            // WorkSheel rows do not survive this step.
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS WorkSheel");
            sqLiteDatabase.execSQL(strWorkSheelSQL);
            // Leads into the block for 48.
            oldVersion = 48;
        }
        // Version 48 re-creates KeyboardPwd with id as its only key.
        if(48 == oldVersion)
        {
            //临时密码
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS KeyboardPwd");
            // Same text as onCreate, so a fresh install and an upgraded database get the same
            // KeyboardPwd.
            sqLiteDatabase.execSQL("create table if not EXISTS KeyboardPwd(id  Integer ,lockId  "
                    + "varchar ,keyNum  Integer ,pwd  "
                    + "varchar,downFlag  Integer,downTime  varchar,upFlag  Integer,"
                    + "PRIMARY KEY ('id'))");
            // Leads into the block for 49.
            oldVersion = 49;
        }
        // Version 49 re-creates WorkSheelTemp, dropping its rows.
        if(49 == oldVersion)
        {
            //增加提示标记
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS WorkSheelTemp");
            // Same structure as onCreate: uid as the key with two integer flags.
            sqLiteDatabase.execSQL("create table if not exists WorkSheelTemp (uid varchar, "
                    + "hintFlag integer ," +
                    "hintShow integer ,"
                    + "PRIMARY KEY ('uid'))");
            // Leads into the block for 50.
            oldVersion = 50;
        }
        // Version 50 performs the same TimeInfo reset as the block for 51.
        if(50 == oldVersion)
        {
            //增加时间登记
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS TimeInfo");
            sqLiteDatabase.execSQL("create table if not EXISTS TimeInfo(cloudTime  varchar ,"
                    + "cloudZone  Integer ,"
                    + "cloudDst  Integer ,time  varchar,zone  Integer,dst  Integer,"
                    + "ticker  varchar,cloudTimestamp  varchar,timestamp  "
                    + "varchar,PRIMARY KEY ('cloudTime'))");
            // Jumps to 52 and so skips the 51 block. Without the jump, TimeInfo would be dropped
            // and created a second time for nothing.
            oldVersion = 52;
        }
        // Reached only when the stored version is 51 itself, because a chain coming from 50 has
        // already moved past it.
        if(51 == oldVersion)
        {
            //增加时间登记
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS TimeInfo");
            // Same TimeInfo text as the 50 block and onCreate.
            sqLiteDatabase.execSQL("create table if not EXISTS TimeInfo(cloudTime  varchar ,"
                    + "cloudZone  Integer ,"
                    + "cloudDst  Integer ,time  varchar,zone  Integer,dst  Integer,"
                    + "ticker  varchar,cloudTimestamp  varchar,timestamp  "
                    + "varchar,PRIMARY KEY ('cloudTime'))");
            // Joins the chain at 52, the same point the 50 block reaches.
            oldVersion = 52;
        }
        // Version 52 re-creates WorkSheel only.
        if(52 == oldVersion)
        {
            //工单表结构变更
            String strWorkSheelSQL= "create table if not exists WorkSheel (uid varchar, companyNo "
                    + "varchar, stationNo varchar, deviceNo varchar, applyComNo varchar, "
                    + "applyOperNo varchar, applyTime varchar, authComNo varchar, "
                    + "authOperNo varchar, authTime varchar, authResult integer, state "
                    + "integer, startTime varchar, endTime varchar, content varchar, reason "
                    + "varchar, planType integer, workType integer, finishtime varchar, "
                    + "finishB REAL, finishL REAL, finishAddr varchar, firstAuthState integer, "
                    + "firstAuthOperNo varchar, firstAuthTime varchar, firstAuthComNo "
                    + "varchar,"
                    + " allocatState integer, allocatTime varchar, allocatOperNo varchar,"
                    + " allocatComNo varchar, allocatRemark varchar, carrier integer ,"
                    + "hintFlag integer ,kbpwd varchar, destB REAL, destL REAL, destAddr "
                    + "varchar,"
                    + " mac varchar, workerNo varchar, signState integer, signTime varchar, "
                    + "PRIMARY KEY ('uid','planType','deviceNo'))";
            // WorkSheel rows are discarded here.
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS WorkSheel");
            sqLiteDatabase.execSQL(strWorkSheelSQL);
            // Leads into the block for 53.
            oldVersion = 53;
        }
        // Version 53 resets DeviceType.
        if(53 == oldVersion)
        {
            //设备类型表
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS DeviceType");
            // Must stay identical to onCreate and to the 57 block, which both create DeviceType
            // from the same text.
            sqLiteDatabase.execSQL("create table if not EXISTS DeviceType(type  Integer ,"
                    + "typeName  varchar ,bleLock  Integer ,kbnum  Integer,powermodal  Integer,"
                    + "sensormodal  Integer,configmodal  Integer,prover  varchar,updatemodal  "
                    + "Integer,"
                    + "modal  varchar,blePower  Integer,bleInt  Integer,sensorLevel  "
                    + "Integer,PRIMARY KEY ('type'))");
            // Leads into the block for 54.
            oldVersion = 54;
        }
        // Version 54 resets Device.
        if(54 == oldVersion)
        {
            //设备表
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS Device");
            // Device comes back empty, keyed by deviceNo.
            sqLiteDatabase.execSQL("create table if not exists Device (devicename varchar, "
                    + "stationNo varchar, deviceNo varchar, deviceId varchar, companyNo "
                    + "varchar,deviceType integer, PRIMARY KEY ('deviceNo'))");
            // Leads into the block for 55.
            oldVersion = 55;
        }
        // Version 55 empties three tables at once, including the saved logins in LoginUser.
        if(55 == oldVersion)
        {
            //登录用户表、锁授权表、工单表
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS LoginUser");
            // Re-creates LoginUser keyed by phone alone, as in onCreate.
            sqLiteDatabase.execSQL("create table if not EXISTS LoginUser(phone varchar,"
                    + "pas varchar," +
                    "time integer,operatorName varchar,companyNo varchar,operatorNo varchar,"
                    + "operatorId integer,type integer,pubkey varchar,PRIMARY KEY ('phone'))");
            // The drop discards every LockAuth row before the structure is re-created.
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS LockAuth");
            // LockAuth is keyed by operId, lockNo, authType, authValue1 and authValue2, matching
            // the onCreate text.
            sqLiteDatabase.execSQL("create table if not EXISTS LockAuth(lockNo varchar,"
                    + "lockId varchar," +
                    "operId varchar," +
                    "authType integer,authValue1 varchar,authValue2 varchar,"
                    +
                    "state integer,times integer,operTimes integer,timesFlag "
                    + "integer,mac varchar,PRIMARY KEY ('operId',"
                    +
                    "'lockNo','authType','authValue1','authValue2'))");
            // WorkSheel text identical to onCreate.
            String strWorkSheelSQL= "create table if not exists WorkSheel (uid varchar, companyNo "
                    + "varchar, stationNo varchar, deviceNo varchar, applyComNo varchar, "
                    + "applyOperNo varchar, applyTime varchar, authComNo varchar, "
                    + "authOperNo varchar, authTime varchar, authResult integer, state "
                    + "integer, startTime varchar, endTime varchar, content varchar, reason "
                    + "varchar, planType integer, workType integer, finishtime varchar, "
                    + "finishB REAL, finishL REAL, finishAddr varchar, firstAuthState integer, "
                    + "firstAuthOperNo varchar, firstAuthTime varchar, firstAuthComNo "
                    + "varchar,"
                    + " allocatState integer, allocatTime varchar, allocatOperNo varchar,"
                    + " allocatComNo varchar, allocatRemark varchar, carrier integer ,"
                    + "hintFlag integer ,kbpwd varchar, destB REAL, destL REAL, destAddr "
                    + "varchar,"
                    + " mac varchar, workerNo varchar, signState integer, signTime varchar, "
                    + "PRIMARY KEY ('uid','planType','deviceNo'))";
            // WorkSheel rows are discarded once more.
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS WorkSheel");
            sqLiteDatabase.execSQL(strWorkSheelSQL);
            // Leads into the block for 56.
            oldVersion = 56;
        }
        // Every table's rows are lost here. The blocks for 57 to 63 still run afterwards and drop
        // and re-create some of the freshly made, empty tables again. That changes nothing while
        // their text matches onCreate.
        if(56 == oldVersion)
        {
            //删除所有表，重新建立
            dropAllTables(sqLiteDatabase);
            // onCreate must follow dropAllTables, because NewNkey's create has no IF NOT EXISTS
            // and fails if that table still exists.
            onCreate(sqLiteDatabase);
            // Continues the chain, so a database that started below 56 still passes through the
            // remaining steps.
            oldVersion = 57;
        }
        // Version 57 resets DeviceType again.
        if(57 == oldVersion)
        {
            //设备类型表
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS DeviceType");
            // Same DeviceType text as onCreate and the 53 block.
            sqLiteDatabase.execSQL("create table if not EXISTS DeviceType(type  Integer ,"
                    + "typeName  varchar ,bleLock  Integer ,kbnum  Integer,powermodal  Integer,"
                    + "sensormodal  Integer,configmodal  Integer,prover  varchar,updatemodal  "
                    + "Integer,"
                    + "modal  varchar,blePower  Integer,bleInt  Integer,sensorLevel  "
                    + "Integer,PRIMARY KEY ('type'))");
            // Leads into the block for 58.
            oldVersion = 58;
        }
        // Unlike the earlier steps, OperateLog is dropped here rather than rebuilt with
        // rebuildTable.
        if(58 == oldVersion)
        {
            //重建操作日志表
            String strOperateLogSQL = "create table if not exists OperateLog (lockId varchar, lockNo varchar,"
                    + " operatorNo varchar, operTime varchar, operType integer, uploadTime "
                    + "integer, reason varchar, state integer,operatorId integer,"
                    + "openType integer,keyId integer,lng REAL, lat REAL,"
                    + " alt REAL, battery integer, PRIMARY KEY ('lockNo','operTime',"
                    + "'operatorId','operType','keyId'))";
            // All stored log rows are discarded by this drop.
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS OperateLog");
            sqLiteDatabase.execSQL(strOperateLogSQL);
            // Leads into the block for 59.
            oldVersion = 59;
        }
        if(59 == oldVersion)
        {
            //重建工单表和进入作业人员表
            String strWorkSheelSQL= "create table if not exists WorkSheel (uid varchar, companyNo "
                    + "varchar, stationNo varchar, deviceNo varchar, applyComNo varchar, "
                    + "applyOperNo varchar, applyTime varchar, authComNo varchar, "
                    + "authOperNo varchar, authTime varchar, authResult integer, state "
                    + "integer, startTime varchar, endTime varchar, content varchar, reason "
                    + "varchar, planType integer, workType integer, finishtime varchar, "
                    + "finishB REAL, finishL REAL, finishAddr varchar, firstAuthState integer, "
                    + "firstAuthOperNo varchar, firstAuthTime varchar, firstAuthComNo "
                    + "varchar,"
                    + " allocatState integer, allocatTime varchar, allocatOperNo varchar,"
                    + " allocatComNo varchar, allocatRemark varchar, carrier integer ,"
                    + "hintFlag integer ,kbpwd varchar, destB REAL, destL REAL, destAddr "
                    + "varchar,"
                    + " mac varchar, workerNo varchar, signState integer, signTime varchar, "
                    + "PRIMARY KEY ('uid','planType','deviceNo'))";
            // WorkSheel rows are discarded by this drop.
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS WorkSheel");
            sqLiteDatabase.execSQL(strWorkSheelSQL);
            // EntryWorker rows are discarded as well.
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS EntryWorker");
            // Same structure as onCreate: keyed by sheeluid, workerindex, workerId, workerPhone
            // and workerName.
            sqLiteDatabase.execSQL("create table if not EXISTS EntryWorker(id Integer ,"
                    + "sheeluid varchar,"
                    + "workerindex Integer ,workerId varchar ,workerPhone varchar,workerName "
                    + "varchar,"
                    + "imgFile varchar,operatorNo varchar ,type Integer ,operType Integer ,"
                    + "operTime varchar ,"
                    + "PRIMARY KEY ('sheeluid','workerindex','workerId',"
                    + "'workerPhone','workerName'))");
            // Leads into the block for 60.
            oldVersion = 60;
        }
        // Version 60 resets LoginUserCache.
        if(60 == oldVersion)
        {
            // All cached login rows are discarded before re-creation.
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS LoginUserCache");
            // Keyed by phone and url, as in onCreate.
            sqLiteDatabase.execSQL("create table if not EXISTS LoginUserCache(phone varchar,"
                    + "pas varchar," +
                    "time integer,operatorName varchar,companyNo varchar,operatorNo varchar,"
                    + "operatorId integer,type integer,pubkey varchar,url varchar," +
                    "PRIMARY KEY ('phone','url'))");
            // Leads into the block for 61.
            oldVersion = 61;
        }
        // Version 61 only makes sure LoginUserCache exists.
        if(61 == oldVersion)
        {
            // No drop precedes this create, so an existing LoginUserCache keeps its rows and
            // structure.
            sqLiteDatabase.execSQL("create table if not EXISTS LoginUserCache(phone varchar,"
                    + "pas varchar," +
                    "time integer,operatorName varchar,companyNo varchar,operatorNo varchar,"
                    + "operatorId integer,type integer,pubkey varchar,url varchar," +
                    "PRIMARY KEY ('phone','url'))");
            // Leads into the block for 62.
            oldVersion = 62;

        }
        // Version 62 resets Operator.
        if(62 == oldVersion)
        {
            //重建操作员表
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS Operator");
            String strOperSQL = "create table if not exists Operator (state integer, type "
                    + "integer, pwd varchar, phone varchar, idno varchar, passport varchar, "
                    + "operatorNo varchar, operatorName varchar, companyNo "
                    + "varchar, sex integer,operatorId integer,email varchar,"
                    + "vendor varchar,vendorName varchar,phoneSerial varchar,"
                    + "PRIMARY KEY ('operatorId','operatorNo'))";
            // The drop already ran above, so this create applies the current Operator structure.
            sqLiteDatabase.execSQL(strOperSQL);
            // Leads into the block for 63.
            oldVersion = 63;
        }
        // Version 63 re-creates WorkSheel one more time.
        if(63 == oldVersion)
        {
            String strWorkSheelSQL= "create table if not exists WorkSheel (uid varchar, companyNo "
                    + "varchar, stationNo varchar, deviceNo varchar, applyComNo varchar, "
                    + "applyOperNo varchar, applyTime varchar, authComNo varchar, "
                    + "authOperNo varchar, authTime varchar, authResult integer, state "
                    + "integer, startTime varchar, endTime varchar, content varchar, reason "
                    + "varchar, planType integer, workType integer, finishtime varchar, "
                    + "finishB REAL, finishL REAL, finishAddr varchar, firstAuthState integer, "
                    + "firstAuthOperNo varchar, firstAuthTime varchar, firstAuthComNo "
                    + "varchar,"
                    + " allocatState integer, allocatTime varchar, allocatOperNo varchar,"
                    + " allocatComNo varchar, allocatRemark varchar, carrier integer ,"
                    + "hintFlag integer ,kbpwd varchar, destB REAL, destL REAL, destAddr "
                    + "varchar,"
                    + " mac varchar, workerNo varchar, signState integer, signTime varchar, "
                    + "PRIMARY KEY ('uid','planType','deviceNo'))";
            // WorkSheel rows are discarded.
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS WorkSheel");
            sqLiteDatabase.execSQL(strWorkSheelSQL);
            // 64 is the last version this chain knows. Any start from 39 to 63 ends here.
            oldVersion = 64;
        }
        //逐级升级后版本号仍与新版本不同时，删除所有表并重建
        if(oldVersion == newVersion)
        {
            // Example: newVersion 64 and a stored version of 50 step through 52, 53 and on up to
            // 64, then return here. Every table not touched along the way keeps its rows. With
            // newVersion 65, or a stored version below 39, oldVersion differs from newVersion and
            // the code below runs.
            return;
        }

        // Wipes every table, including those the chain above just upgraded. Raising the
        // constructor's version without adding a block that ends at the new value therefore
        // discards all local data on upgrade.
        dropAllTables(sqLiteDatabase);
        // Rebuilds from onCreate, so the result is the current structure however far the chain
        // got.
        onCreate(sqLiteDatabase);
    }
}
