-- Runs at every start (spring.sql.init.mode=always): creates only what is missing.

CREATE SEQUENCE IF NOT EXISTS patient_external_id_seq;

CREATE TABLE IF NOT EXISTS country (
    identifier uuid PRIMARY KEY
);

CREATE TABLE IF NOT EXISTS avatar (
    identifier uuid PRIMARY KEY
);

CREATE TABLE IF NOT EXISTS cube_file (
    identifier uuid PRIMARY KEY,
    content_type varchar(255),
    filename varchar(255) NOT NULL
);

CREATE TABLE IF NOT EXISTS patient (
    identifier uuid PRIMARY KEY,
    short_identifier varchar(255) UNIQUE,
    external_patient_number varchar(255),
    givenname varchar(255) NOT NULL,
    surname varchar(255) NOT NULL,
    title varchar(255),
    gender varchar(255) NOT NULL,
    birthday date,
    line1 varchar(255),
    postal_code varchar(255),
    city varchar(255),
    phone_number varchar(255),
    cell_phone_number varchar(255),
    email varchar(255),
    note text,
    avatar_identifier uuid REFERENCES avatar,
    created_at timestamp NOT NULL DEFAULT now(),
    updated_at timestamp,
    last_viewed timestamp,
    version integer NOT NULL DEFAULT 0,
    country_identifier uuid REFERENCES country,
    deleted boolean NOT NULL DEFAULT false,
    external_id integer DEFAULT nextval('patient_external_id_seq')
);

CREATE TABLE IF NOT EXISTS image_group (
    identifier uuid PRIMARY KEY,
    short_identifier varchar(255) UNIQUE,
    description text,
    external_id integer,
    group_severity integer,
    user_facing_lesion_number integer,
    x double precision,
    y double precision,
    last_date timestamp,
    last_image_modification timestamp,
    deleted boolean NOT NULL DEFAULT false,
    patient_identifier uuid NOT NULL REFERENCES patient,
    parent_image_group_identifier uuid REFERENCES image_group
);

CREATE TABLE IF NOT EXISTS operating_site (
    identifier uuid PRIMARY KEY,
    default_language varchar(255),
    default_dateformat varchar(255),
    default_timeformat varchar(255),
    main boolean NOT NULL DEFAULT false
);

CREATE TABLE IF NOT EXISTS employee (
    identifier uuid PRIMARY KEY,
    operating_site_identifier uuid REFERENCES operating_site
);

CREATE TABLE IF NOT EXISTS patient_image_severity (
    identifier uuid PRIMARY KEY
);

CREATE TABLE IF NOT EXISTS patient_image (
    identifier uuid PRIMARY KEY,
    short_identifier varchar(255) UNIQUE,
    height integer NOT NULL DEFAULT 0,
    width integer NOT NULL DEFAULT 0,
    image_type varchar(255) NOT NULL,
    file_identifier uuid REFERENCES cube_file,
    created_at timestamp NOT NULL,
    doctor_identifier uuid REFERENCES employee,
    description text,
    image_group_identifier uuid NOT NULL REFERENCES image_group,
    severity_identifier uuid REFERENCES patient_image_severity,
    deleted boolean NOT NULL DEFAULT false,
    external_id integer,
    lab_id varchar(255)
);

CREATE TABLE IF NOT EXISTS diagnosis (
    identifier uuid PRIMARY KEY,
    code varchar(255),
    short_text varchar(255)
);

CREATE TABLE IF NOT EXISTS patient_image_diagnosis (
    patient_image_identifier uuid NOT NULL REFERENCES patient_image,
    diagnosis_identifier uuid NOT NULL REFERENCES diagnosis,
    ordering integer NOT NULL,
    PRIMARY KEY (patient_image_identifier, ordering)
);

CREATE TABLE IF NOT EXISTS tag (
    identifier uuid PRIMARY KEY,
    name varchar(255)
);

CREATE TABLE IF NOT EXISTS patient_image_tags (
    patient_image_identifier uuid NOT NULL REFERENCES patient_image,
    tag_identifier uuid NOT NULL REFERENCES tag,
    ordering integer NOT NULL,
    PRIMARY KEY (patient_image_identifier, ordering)
);

CREATE TABLE IF NOT EXISTS patient_image_attribute_type (
    identifier uuid PRIMARY KEY,
    name varchar(255)
);

CREATE TABLE IF NOT EXISTS patient_image_attribute (
    identifier uuid PRIMARY KEY,
    patient_image_identifier uuid REFERENCES patient_image
);

CREATE TABLE IF NOT EXISTS image_position (
    identifier uuid PRIMARY KEY,
    patient_image_identifier uuid REFERENCES patient_image
);

CREATE TABLE IF NOT EXISTS nevisense_device (
    identifier uuid PRIMARY KEY,
    name varchar(255),
    shorthand varchar(255),
    hostname varchar(255),
    port integer,
    username varchar(255),
    password varchar(255),
    incoming_path varchar(255),
    outgoing_path varchar(255)
);

CREATE TABLE IF NOT EXISTS nevisense_analysis (
    identifier uuid PRIMARY KEY,
    examination_date timestamp,
    examination_type varchar(255),
    pictogram_file_identifier uuid REFERENCES cube_file,
    image_group_identifier uuid REFERENCES image_group,
    device_shorthand varchar(255),
    device_name varchar(255)
);

CREATE TABLE IF NOT EXISTS settings (
    identifier uuid PRIMARY KEY,
    name varchar(255) NOT NULL UNIQUE,
    value text
);

CREATE TABLE IF NOT EXISTS worklist (
    identifier uuid PRIMARY KEY,
    name varchar(255),
    alias varchar(255),
    system_default boolean NOT NULL DEFAULT false
);

CREATE TABLE IF NOT EXISTS worklist_entry (
    identifier uuid PRIMARY KEY,
    day date,
    patient_identifier uuid NOT NULL REFERENCES patient,
    worklist_identifier uuid NOT NULL REFERENCES worklist,
    pos integer,
    done boolean NOT NULL DEFAULT false
);

CREATE TABLE IF NOT EXISTS smb_share (
    identifier uuid PRIMARY KEY,
    smb_type varchar(255),
    active boolean NOT NULL DEFAULT false,
    name varchar(255),
    comment varchar(255)
);

CREATE TABLE IF NOT EXISTS backup_scheduler (
    identifier uuid PRIMARY KEY,
    active boolean NOT NULL DEFAULT false,
    backup_time varchar(255),
    monday boolean NOT NULL DEFAULT false,
    tuesday boolean NOT NULL DEFAULT false,
    wednesday boolean NOT NULL DEFAULT false,
    thursday boolean NOT NULL DEFAULT false,
    friday boolean NOT NULL DEFAULT false,
    saturday boolean NOT NULL DEFAULT false,
    sunday boolean NOT NULL DEFAULT false,
    target uuid
);

CREATE TABLE IF NOT EXISTS backup_share (
    identifier uuid PRIMARY KEY,
    name varchar(255),
    url varchar(255),
    user_name varchar(255),
    pwd varchar(255)
);

CREATE TABLE IF NOT EXISTS cloud_backup_repo (
    identifier uuid PRIMARY KEY,
    name varchar(255),
    url varchar(255),
    key_id varchar(255),
    secret_access_key varchar(255),
    pwd varchar(255)
);

CREATE TABLE IF NOT EXISTS disk_repo (
    identifier uuid PRIMARY KEY,
    name varchar(255),
    backupmedium varchar(255)
);

-- the images of each image group, as the native queries read them
CREATE OR REPLACE VIEW image_group_patient_image AS
    SELECT image_group_identifier, identifier AS patient_image_identifier FROM patient_image;

-- patient images with the text that the description search looks in
CREATE OR REPLACE VIEW patient_image_search_view AS
    SELECT patient_image.*, patient_image.description AS image_description FROM patient_image;

-- rows the server looks up and never creates
INSERT INTO worklist (identifier, name, system_default)
    SELECT gen_random_uuid(), 'Default', true
    WHERE NOT EXISTS (SELECT 1 FROM worklist WHERE system_default);

INSERT INTO operating_site (identifier, default_language, default_dateformat, default_timeformat, main)
    SELECT gen_random_uuid(), 'de', 'dd.MM.yyyy', 'HH:mm', true
    WHERE NOT EXISTS (SELECT 1 FROM operating_site WHERE main);
