-- tables for DB mode, for MariaDB and PostgreSQL alike
-- message board: topics are rows with Id1 null, replies carry their topic's Id in Id1
create table board (
  Id varchar(20) not null primary key,
  Id1 varchar(20),
  Moment varchar(20) not null,
  Subject varchar(255),
  Author varchar(255),
  Email varchar(255),
  Url varchar(255),
  Attach text,
  Msg text,
  Notify varchar(1)
);
-- notepad: folders (table1) and notes (table2, Id1 is the folder's Id or "default")
create table folders (
  Id varchar(20) not null primary key,
  Msg varchar(255)
);
create table notes (
  Id varchar(20) not null primary key,
  Id1 varchar(255),
  Moment varchar(20),
  Msg text
);
