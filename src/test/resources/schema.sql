create table item (id int primary key, name varchar(64) not null, hits int not null);
insert into item (id, name, hits) values (1, 'apple', 0), (2, 'pear', 0), (3, 'plum', 0);
