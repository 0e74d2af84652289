-- Schema and first-start defaults of assets/weightDB1.sqlite (copied by DataBaseHelper).
-- Column order matters: the code reads cursors by index. Dates are epoch seconds.
CREATE TABLE settings (_id INTEGER PRIMARY KEY, weight_unit INTEGER DEFAULT 1, height_unit INTEGER DEFAULT 1,
 energy_unit INTEGER DEFAULT 0, syncEnabled INTEGER DEFAULT 0, syncFreq INTEGER DEFAULT 15, version INTEGER DEFAULT 1,
 current_profile INTEGER DEFAULT -1, currentGUID TEXT DEFAULT '', lock INTEGER DEFAULT 0, PIN TEXT DEFAULT '0',
 badge INTEGER DEFAULT 0, measures INTEGER DEFAULT 0, email TEXT DEFAULT '', password TEXT DEFAULT '',
 lastModified TEXT DEFAULT '0', profiles INTEGER DEFAULT 0, indicators INTEGER DEFAULT 1, graphView INTEGER DEFAULT 0,
 trend INTEGER DEFAULT 1, low INTEGER DEFAULT 1, dateFormat INTEGER DEFAULT 0, language INTEGER DEFAULT 0,
 healthEnabled INTEGER DEFAULT 0, healthGUID TEXT DEFAULT '', lastHealthUpdate TEXT DEFAULT '0',
 ariaEnabled INTEGER DEFAULT 0, lastAriaUpdate TEXT DEFAULT '0', garminEnabled INTEGER DEFAULT 0,
 withingEnabled INTEGER DEFAULT 0, lastWithingsUpdate TEXT DEFAULT '0', witEnabled INTEGER DEFAULT 0,
 achievemintEnabled INTEGER DEFAULT 0, achievemintEmail TEXT DEFAULT '', bmi INTEGER DEFAULT 1,
 bodyfat INTEGER DEFAULT 1, neck INTEGER DEFAULT 1, shoulders INTEGER DEFAULT 1, chest INTEGER DEFAULT 1,
 waist INTEGER DEFAULT 1, hips INTEGER DEFAULT 1, armR INTEGER DEFAULT 1, armL INTEGER DEFAULT 1,
 forearmR INTEGER DEFAULT 1, forearmL INTEGER DEFAULT 1, thighR INTEGER DEFAULT 1, thighL INTEGER DEFAULT 1,
 calfR INTEGER DEFAULT 1, calfL INTEGER DEFAULT 1);
INSERT INTO settings (_id) VALUES (0);
CREATE TABLE profiles (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT DEFAULT '', withingProfile REAL DEFAULT 0,
 start_weight REAL DEFAULT 0, target_weight REAL DEFAULT 0, height REAL DEFAULT 0, withingName TEXT DEFAULT '',
 withingKey TEXT DEFAULT '', gender INTEGER DEFAULT 0, body_frame INTEGER DEFAULT 0, birthdate REAL DEFAULT 0,
 startdate REAL DEFAULT 0, targetdate REAL DEFAULT 0, syncStatus INTEGER DEFAULT 0, isDeleted INTEGER DEFAULT 0,
 GUID TEXT, themeColor INTEGER DEFAULT 0, lifeStyle INTEGER DEFAULT 0, withingSecret TEXT DEFAULT '',
 lastWithingUpdate TEXT DEFAULT '0', ariaName TEXT DEFAULT '', ariaKey TEXT DEFAULT '', ariaSecret TEXT DEFAULT '',
 lastAriaUpdate TEXT DEFAULT '0', garminName TEXT DEFAULT '', share TEXT DEFAULT '', garminKey TEXT DEFAULT '',
 garminSecret TEXT DEFAULT '', lastGarminUpdate TEXT DEFAULT '0');
CREATE TABLE history (_id INTEGER PRIMARY KEY AUTOINCREMENT, profileID INTEGER DEFAULT 0, weight REAL DEFAULT 0,
 height REAL DEFAULT 0, comment TEXT DEFAULT '', status INTEGER DEFAULT 0, date REAL DEFAULT 0,
 syncStatus INTEGER DEFAULT 0, isDeleted INTEGER DEFAULT 0, GUID TEXT, profileGUID TEXT);
CREATE TABLE measures (_id INTEGER PRIMARY KEY AUTOINCREMENT, bodyfat REAL DEFAULT 0, neck REAL DEFAULT 0,
 shoulders REAL DEFAULT 0, chest REAL DEFAULT 0, waist REAL DEFAULT 0, hips REAL DEFAULT 0, armR REAL DEFAULT 0,
 armL REAL DEFAULT 0, forearmR REAL DEFAULT 0, forearmL REAL DEFAULT 0, thighR REAL DEFAULT 0, thighL REAL DEFAULT 0,
 calfR REAL DEFAULT 0, calfL REAL DEFAULT 0, comment TEXT DEFAULT '', status INTEGER DEFAULT 0, date REAL DEFAULT 0,
 syncStatus INTEGER DEFAULT 0, isDeleted INTEGER DEFAULT 0, GUID TEXT, profileGUID TEXT);
CREATE TABLE android_metadata (locale TEXT DEFAULT 'en_US');
INSERT INTO android_metadata VALUES ('en_US');
