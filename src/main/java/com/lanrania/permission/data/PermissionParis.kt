package com.lanrania.permission.data

/**
 * What a permission request explains before it asks the system: the name, what it is for, an
 * icon, the permissions themselves and what to say once one is refused for good.
 */
data class PermissionParis(
    val permissionName: String,
    val permissionDesc: String,
    val permissionIcon: Int,
    val permission: List<String>,
    val permissionDescForPermanentRefusal: String
)
