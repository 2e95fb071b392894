create sequence seq_files;
create sequence seq_files_text;

create table application (
	id bigint primary key,
	status bigint
);

create table event (
	id bigint primary key,
	id_application bigint references application (id)
);

create table files (
	id bigint primary key default nextval('seq_files'),
	filename varchar(255),
	content_type varchar(255),
	content bytea,
	date_reg timestamp not null default now(),
	id_application bigint references application (id),
	id_event bigint references event (id)
);

create table files_text (
	id bigint primary key,
	id_files bigint not null references files (id),
	content_text text,
	status integer not null,
	status_date timestamp,
	error_text text
);

create table classif_item (
	code_classif bigint not null,
	code bigint not null,
	lang bigint not null,
	tekst varchar(500) not null,
	date_from date not null,
	date_to date
);
