/*
 * Another app's title, icon name, icon URL, link and package, each nullable.
 */
package model

data class AppInfo(var title: String?, var iconName: String?, var link: String?, var packageName: String?, var iconUrl: String?)
