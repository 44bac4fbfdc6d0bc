package model;

/**
 * A row that ImageDatabase can address by its database _ID (joinItemIds, deleteImages2, the cloud
 * delete methods).
 */
public interface Identifiable {
    int getId();
}
