CREATE TABLE image_data (path TEXT, data BLOB);
