-- Schema of the adaptive media delivery service on PostgreSQL.
-- Load it into an empty database as the service's role: psql -U amd -d amd -f postgresql.sql

create table amd_tenants (
    tenant_id       serial primary key,
    tenant_name     varchar(255) not null,
    tenant_desc     varchar(1000),
    tenant_host     varchar(1000) not null,
    repository_root varchar(255)
);

create table amd_tenant_settings (
    sno         serial primary key,
    tenant_id   integer not null references amd_tenants(tenant_id) on delete cascade,
    sid         varchar(255) not null,
    description varchar(1000),
    svalue      varchar(4000),
    is_custom   varchar(10)
);

create table amd_metadata_filters (
    tenant_id integer not null references amd_tenants(tenant_id) on delete cascade,
    mid       varchar(255) not null,
    mvalue    varchar(4000)
);

-- users with no tenant are the tenant administrators
create table amd_users (
    user_id     serial primary key,
    user_name   varchar(255) not null unique,
    first_name  varchar(255),
    last_name   varchar(255),
    user_status varchar(50),
    tenant_id   integer references amd_tenants(tenant_id) on delete cascade
);

create table amd_client_applications (
    client_id   varchar(255) primary key,
    tenant_id   integer,
    client_name varchar(255),
    client_desc varchar(1000)
);

create table amd_global_groups (
    group_id    serial primary key,
    group_name  varchar(255) not null unique,
    description varchar(1000)
);

create table amd_global_settings (
    sid         serial primary key,
    group_id    integer not null references amd_global_groups(group_id),
    sname       varchar(255) not null,
    value_type  varchar(20),
    svalue      varchar(4000),
    description varchar(1000),
    unique (group_id, sname)
);

create table amd_image_profiles (
    profile_id          serial primary key,
    profile_name        varchar(255) not null,
    profile_description varchar(1000),
    image_options       varchar(4000),
    tenant_id           integer not null references amd_tenants(tenant_id) on delete cascade
);

create table amd_tenants_profiles_mapping (
    tenant_id    integer not null references amd_tenants(tenant_id) on delete cascade,
    profile_name varchar(255) not null
);

create table amd_profile_collections (
    id          serial primary key,
    name        varchar(255) not null,
    description varchar(1000),
    tenant_id   integer not null references amd_tenants(tenant_id) on delete cascade
);

create table amd_profile_collection_values (
    profile_coll_id integer not null references amd_profile_collections(id) on delete cascade,
    profile_id      integer not null references amd_image_profiles(profile_id) on delete cascade
);

create table amd_tenant_profile_col_mapping (
    tenant_id         integer not null references amd_tenants(tenant_id) on delete cascade,
    profile_coll_name varchar(255) not null
);

create table amd_version_info (
    major_version varchar(20),
    minor_version varchar(20),
    patch_version varchar(20),
    time          timestamp not null default current_timestamp
);

create table amd_user_agents (
    user_agent_id bigserial primary key,
    user_agent    varchar(1000) not null
);

create table amd_rendition_params (
    rendition_parameter_id   bigserial primary key,
    rendition_parameter_hash varchar(255) not null,
    rendition_parameter      varchar(4000)
);

create table amd_rendition_requests (
    rendition_request_id   bigserial primary key,
    original_asset_id      varchar(255),
    asset_id               varchar(255),
    asset_version          integer,
    request_start_time     timestamp,
    request_end_time       timestamp,
    user_agent_id          bigint,
    rendition_parameter_id bigint,
    remote_ip              varchar(255),
    remote_host            varchar(255),
    remote_user            varchar(255),
    action                 varchar(255),
    client_id              varchar(255),
    tenant_id              integer
);

create index amd_rendition_requests_tenant_idx on amd_rendition_requests(tenant_id);

create table amd_rendition_request_headers (
    request_header_id bigserial primary key,
    header_name       varchar(255) not null,
    header_value      varchar(1000)
);

create unique index amd_rend_req_header_uidx on amd_rendition_request_headers(header_name, header_value);

create table amd_request_header_mapping (
    rendition_request_id bigint not null,
    rendition_header_id  bigint not null
);

-- rendition urls of assets to purge from the CDN; status QUEUED or PURGE_STARTED
create table amd_rendition_url_requests (
    request_url varchar(2000) not null,
    asset_id    varchar(255) not null,
    status      varchar(20),
    tenant_id   integer
);

insert into amd_global_groups(group_name, description) values
    ('Mail', 'Mail delivery'),
    ('Security', 'Passwords and user accounts'),
    ('Others', 'Custom settings');

insert into amd_global_settings(group_id, sname, value_type, svalue, description)
select group_id, s.sname, s.value_type, s.svalue, s.description
from amd_global_groups g join (values
    ('Mail', 'AMD_MAIL_FROM_ADDRESS', 'STRING', 'amd@localhost', 'Sender address of mails'),
    ('Mail', 'AMD_MAIL_SMTP_HOST', 'STRING', 'localhost', 'SMTP host'),
    ('Mail', 'AMD_MAIL_SMTP_PORT', 'INTEGER', '25', 'SMTP port'),
    ('Mail', 'RESET_PASSWORD_MAIL_BODY', 'STRING', 'Your password has been reset.', 'Body of the password reset mail'),
    ('Security', 'MINIMUM_PASSWORD_LENGTH', 'INTEGER', '6', 'Minimum length of a password'),
    ('Security', 'USER_PASSWORD_HISTORY_COUNT', 'INTEGER', '3', 'Number of earlier passwords that cannot be reused'),
    ('Security', 'NUMBER_OF_ATTEMPTS_TO_LOCK_USER_ACCOUNT', 'INTEGER', '3', 'Failed logins before an account is locked'),
    ('Security', 'TIME_TO_UNLOCK_USER_ACCOUNT', 'INTEGER', '10', 'Minutes before a locked account is unlocked'),
    ('Security', 'SHOW_ACTIVE_SESSIONS', 'STRING', 'true', 'Whether active sessions are shown')
) as s(group_name, sname, value_type, svalue, description) on g.group_name = s.group_name;

insert into amd_version_info(major_version, minor_version, patch_version) values ('1', '0', '0');
