-- A plain stand-in for the database server with its session service: the schema it creates on an
-- embedded H2 database (MODE=Oracle). Run once, by the first xsdb.XSDatabase on a database.

CREATE SCHEMA IF NOT EXISTS SYS;

-- SYS.DUAL: one row, with the database time zone the library reads.
CREATE TABLE SYS.DUAL(DUMMY VARCHAR2(1), DBTIMEZONE VARCHAR2(6));
INSERT INTO SYS.DUAL VALUES ('X', '+00:00');

-- What H2 lacks (SYSTIMESTAMP is built in): sys_extract_utc, and xs_sys_context reading the
-- session attached to the calling connection.
CREATE ALIAS IF NOT EXISTS SYS_EXTRACT_UTC FOR 'xsdb.XSDatabase.sysExtractUtc';
CREATE ALIAS IF NOT EXISTS XS_SYS_CONTEXT FOR 'xsdb.XSDatabase.xsSysContext';

-- ---------------------------------------------------------------------------------------------
-- Policy data, written by whoever plays the administrator. A change is made visible by moving
-- the row's mtime and the SYS.xs$cache_actions row of its kind to sys_extract_utc(systimestamp).
-- ---------------------------------------------------------------------------------------------

-- Principals. type: 0 user, 1 role, 2 dynamic role.
CREATE TABLE SYS.xs$prin(
  prin#  NUMBER(19) PRIMARY KEY,
  name   VARCHAR2(128) NOT NULL UNIQUE,
  uuid   VARCHAR2(64),
  type   NUMBER(19),
  mtime  TIMESTAMP);

-- A role (type 1) granted to a user or to another role.
CREATE TABLE SYS.xs$role_grant(
  grantee# NUMBER(19) NOT NULL,
  role#    NUMBER(19) NOT NULL);

-- Security classes, their parents and their privileges.
CREATE TABLE SYS.xs$seccls(
  sc#   NUMBER(19) PRIMARY KEY,
  name  VARCHAR2(128),
  mtime TIMESTAMP);

CREATE TABLE SYS.xs$seccls_h(
  sc#        NUMBER(19) NOT NULL,
  parent_sc# NUMBER(19) NOT NULL);

CREATE TABLE SYS.xs$priv(
  priv# NUMBER(19) PRIMARY KEY,
  sc#   NUMBER(19),
  name  VARCHAR2(128));

-- An aggregate privilege and each privilege it implies.
CREATE TABLE SYS.xs$aggr_priv(
  aggr_priv#    NUMBER(19) NOT NULL,
  implied_priv# NUMBER(19) NOT NULL);

-- ACLs. acl_flag: 0 none, 1 extends the parent, 2 constrained by the parent.
CREATE TABLE SYS.xs$acl(
  acl#        NUMBER(19) PRIMARY KEY,
  sc#         NUMBER(19),
  parent_acl# NUMBER(19),
  acl_flag    NUMBER(19) DEFAULT 0,
  mtime       TIMESTAMP);

-- ACEs. ace_type 1 grant, else deny; prin_type 1 a principal of SYS.xs$prin, 2 left out by the
-- library, other values an external principal.
CREATE TABLE SYS.xs$ace(
  acl#        NUMBER(19) NOT NULL,
  order#      NUMBER(19) NOT NULL,
  ace_type    NUMBER(19),
  prin#       NUMBER(19),
  prin_type   NUMBER(19),
  prin_invert NUMBER(19) DEFAULT 0,
  start_date  TIMESTAMP,
  end_date    TIMESTAMP);

CREATE TABLE SYS.xs$ace_priv(
  acl#       NUMBER(19) NOT NULL,
  ace_order# NUMBER(19) NOT NULL,
  priv#      NUMBER(19) NOT NULL);

-- Last change per kind: 1 ACL, 2 security class, 3 principal, 5 delete.
CREATE TABLE SYS.xs$cache_actions(
  row_key  NUMBER(19) PRIMARY KEY,
  time_val TIMESTAMP NOT NULL);

-- Deleted objects (obj_type as row_key above).
CREATE TABLE SYS.XS$CACHE_DELETE(
  id       NUMBER(19) NOT NULL,
  obj_type NUMBER(19) NOT NULL,
  del_date TIMESTAMP NOT NULL);

-- ---------------------------------------------------------------------------------------------
-- The session service's own tables.
-- ---------------------------------------------------------------------------------------------

-- Application sessions. user# is the user's prin#, null for an external user or a database user
-- (the dispatcher session). timeout is the inactivity timeout as it was set.
CREATE TABLE SYS.rxs$sessions(
  sid          VARBINARY(16) PRIMARY KEY,
  cookie       VARCHAR2(1024) UNIQUE,
  username     VARCHAR2(128) NOT NULL,
  user_uuid    VARCHAR2(64),
  user#        NUMBER(19),
  trusted      NUMBER(1) DEFAULT 0 NOT NULL,
  timeout      NUMBER(19),
  created_by   VARCHAR2(128),
  updated_by   VARCHAR2(128),
  create_time  TIMESTAMP NOT NULL,
  auth_time    TIMESTAMP,
  access_time  TIMESTAMP,
  detach_time  TIMESTAMP,
  role_version NUMBER(19) DEFAULT 0 NOT NULL);

-- The dynamic roles a session asked for: enabled 1, disabled 0.
CREATE TABLE SYS.xs$session_dyn_role(
  sid     VARBINARY(16) NOT NULL REFERENCES SYS.rxs$sessions(sid) ON DELETE CASCADE,
  name    VARCHAR2(128) NOT NULL,
  enabled NUMBER(1) NOT NULL,
  PRIMARY KEY (sid, name, enabled));

-- The session's roles as last computed; a change raises rxs$sessions.role_version.
CREATE TABLE SYS.xs$session_role(
  sid   VARBINARY(16) NOT NULL REFERENCES SYS.rxs$sessions(sid) ON DELETE CASCADE,
  role# NUMBER(19) NOT NULL,
  PRIMARY KEY (sid, role#));

-- The session's namespaces and their attributes (default_value: the value it was created with).
CREATE TABLE SYS.xs$session_ns(
  sid     VARBINARY(16) NOT NULL REFERENCES SYS.rxs$sessions(sid) ON DELETE CASCADE,
  ns_name VARCHAR2(128) NOT NULL,
  mtime   TIMESTAMP NOT NULL,
  PRIMARY KEY (sid, ns_name));

CREATE TABLE SYS.xs$session_attr(
  sid           VARBINARY(16) NOT NULL,
  ns_name       VARCHAR2(128) NOT NULL,
  attr_name     VARCHAR2(128) NOT NULL,
  attr_value    VARCHAR2(4000),
  default_value VARCHAR2(4000),
  PRIMARY KEY (sid, ns_name, attr_name),
  FOREIGN KEY (sid, ns_name) REFERENCES SYS.xs$session_ns(sid, ns_name) ON DELETE CASCADE);

-- ---------------------------------------------------------------------------------------------
-- Seed rows.
-- ---------------------------------------------------------------------------------------------
INSERT INTO SYS.xs$prin(prin#, name, uuid, type, mtime)
  VALUES (2147483646, 'ANONYMOUS', NULL, 0, TIMESTAMP '2000-01-01 00:00:00');

INSERT INTO SYS.xs$cache_actions(row_key, time_val) VALUES (1, TIMESTAMP '2000-01-01 00:00:00');
INSERT INTO SYS.xs$cache_actions(row_key, time_val) VALUES (2, TIMESTAMP '2000-01-01 00:00:00');
INSERT INTO SYS.xs$cache_actions(row_key, time_val) VALUES (3, TIMESTAMP '2000-01-01 00:00:00');
INSERT INTO SYS.xs$cache_actions(row_key, time_val) VALUES (5, TIMESTAMP '2000-01-01 00:00:00');
