CREATE TABLE gpio_types (type TEXT, description TEXT, icon_path TEXT);
