package com.lanmevia.sdk

/** The game role ([roleName], [roleId]) whose transfer code the game asks for, and its flag. */
class Lanmevia_TransferInfoOptions(val roleName: String, val roleId: String, val isRoleIdFirst: Boolean)
