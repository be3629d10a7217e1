CREATE TABLE IF NOT EXISTS note (
    id_            BIGINT       NOT NULL PRIMARY KEY,
    title          VARCHAR(100) NOT NULL,
    content        VARCHAR(1000),
    version_       INT,
    org_account_id BIGINT,
    create_by      BIGINT,
    create_time    TIMESTAMP,
    create_by_name VARCHAR(64),
    update_by      BIGINT,
    update_time    TIMESTAMP,
    update_by_name VARCHAR(64),
    delete_flag    BOOLEAN      NOT NULL DEFAULT FALSE
);
