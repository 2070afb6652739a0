-- jPALIO repository schema for PostgreSQL: the P_* tables read by SQLPalioConnector and the modules,
-- the DS_* tables of the designer services and the versioner, and one <TABLE>_S sequence per table.
-- Ids are bigint (the code reads them as Long), Y/N flags char(1), binary content bytea.

create table P_TREE_TYPES (ID bigint primary key, PARENT_ID bigint, NAME varchar, CODE varchar, DESCRIPTION varchar);
create table P_MIME_TYPES (ID bigint primary key, NAME varchar, VALUE varchar);
create table P_OBJECTS (ID bigint primary key, P_TREE_TYPE_ID bigint, NAME varchar, CODE varchar, DESCRIPTION varchar,
  TAG text, COMPRESSION char(1));
create table P_STICKY_NOTES (ID bigint primary key, P_OBJECT_ID bigint, NOTE_TEXT varchar, NOTE_POSITION integer,
  NOTE_COLOR varchar);
create table P_PAGES (ID bigint primary key, P_TREE_TYPE_ID bigint, P_MIME_TYPE_ID bigint, P_OBJECT_ID_HEADER bigint,
  P_OBJECT_ID_BODY bigint, NAME varchar, CODE varchar, IS_PROTECTED char(1) default 'N', IS_NO_REFRESH char(1) default 'N',
  IS_BINARY char(1) default 'N', NO_CHECKSUM char(1) default 'N', VISITED_COUNT bigint, LAST_VISITED timestamp);
create table P_MEDIA (ID bigint primary key, P_TREE_TYPE_ID bigint, P_MIME_TYPE_ID bigint, NAME varchar, CODE varchar,
  FILE_NAME varchar, DESCRIPTION varchar, LAST_UPDATED timestamp, DOC_SIZE bigint, CONTENT bytea);
create table P_PRIVS (ID bigint primary key, NAME varchar unique, DESCRIPTION varchar);
create table P_PAGES_PRIVS (P_PAGE_ID bigint, P_PRIV_ID bigint, primary key (P_PAGE_ID, P_PRIV_ID));
create table P_ROLES (ID bigint primary key, PARENT_ID bigint, NAME varchar unique, DISPLAY_NAME varchar, DESCRIPTION varchar);
create table P_PRIVS_ROLES (P_ROLE_ID bigint, P_PRIV_ID bigint, primary key (P_ROLE_ID, P_PRIV_ID));
create table P_REGIONS (ID bigint primary key, PARENT_ID bigint, NAME varchar unique, DISPLAY_NAME varchar);
create table P_USERS (ID bigint primary key, LOGIN varchar unique, PASSWORD bytea, STATUS char(1) not null,
  EXPIRE_DATE timestamp, EXPIRE_SESSIONS bigint, MAX_SESSIONS bigint, SESSION_TIMEOUT bigint,
  LAST_LOGIN timestamp, LAST_WRONG_LOGIN timestamp);
create table P_USERS_ROLES_REGIONS (P_USER_ID bigint, P_ROLE_ID bigint, P_REGION_ID bigint);
create table P_SESSIONS (ID bigint primary key, P_USER_ID bigint, LOGIN_DATE timestamp, LAST_ACTIVATED timestamp,
  LOGOUT_DATE timestamp, SESSION_KEY varchar, CLIENT_IP varchar);
create table P_TASK_GROUPS (ID bigint primary key, NAME varchar, DESCRIPTION varchar);
create table P_TASKS (ID bigint primary key, NAME varchar, DESCRIPTION varchar, START_DATE timestamp, PERIOD bigint,
  OBJECT_ID bigint, ACTIVE char(1), GROUP_ID bigint);
create table P_GLOBAL_PARAMS (NAME varchar primary key, VALUE varchar, DEFAULT_VALUE varchar, DESCRIPTION varchar);

create table DS_USERS (ID bigint primary key, LOGIN varchar unique, FIRST_NAME varchar, LAST_NAME varchar,
  DESCRIPTION varchar, CREATE_DATE timestamp, PASSWORD bytea, LOCKED char(1) default 'N', CURRENT_PATCH_ID bigint);
create table DS_ROLES (ID bigint primary key, DS_USER_ID bigint, SYSTEM_ID varchar(20));
create table DS_USERS_TYPES (DS_USER_ID bigint, P_TREE_TYPE_ID bigint, primary key (DS_USER_ID, P_TREE_TYPE_ID));
create table DS_PATCHES (ID bigint primary key, PARENT_ID bigint, NAME varchar, DESCRIPTION varchar,
  START_DATE timestamp, END_DATE timestamp, CONTENT bytea default ''::bytea);
create table DS_HISTORY (ID bigint primary key, OBJECT_POOL varchar, OBJECT_ID varchar, OPERATION_TYPE char(1),
  OPERATION_DATE timestamp, USER_ID bigint, PATCH_ID bigint);
create table DS_VERSIONS (ID bigint primary key, NAME varchar, DESCRIPTION varchar, CREATE_DATE timestamp, PARENT_ID bigint);
create table DS_VERSION_FILES (ID bigint primary key, VERSION_ID bigint, DIFF_VERSION_ID bigint, CREATE_DATE timestamp,
  CONTENT bytea);

create sequence P_TREE_TYPES_S;
create sequence P_MIME_TYPES_S;
create sequence P_OBJECTS_S;
create sequence P_STICKY_NOTES_S;
create sequence P_PAGES_S;
create sequence P_MEDIA_S;
create sequence P_PRIVS_S;
create sequence P_ROLES_S;
create sequence P_REGIONS_S;
create sequence P_USERS_S;
create sequence P_SESSIONS_S;
create sequence P_TASK_GROUPS_S;
create sequence P_TASKS_S;
create sequence DS_USERS_S;
create sequence DS_ROLES_S;
create sequence DS_PATCHES_S;
create sequence DS_HISTORY_S;
create sequence DS_VERSIONS_S;
create sequence DS_VERSION_FILES_S;
