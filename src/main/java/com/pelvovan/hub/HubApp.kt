/*
 * Fixed list of sub-apps, each with an id, a start URL, an allowed host and label and icon
 * resources; of resolves a stored id and isAllowedHost checks a page host against every entry.
 */
package com.pelvovan.hub

/**
 * The sub-apps the hub wraps. Each app has the URL to load when it is selected and
 * the host allowed to render as that target (subdomains included).
 */
enum class HubApp(val id: String, val url: String, val host: String,
                  val label: Int,
                  val icon: Int,
                  val iconGrey: Int) {

    POS("pos", "https://pos.venue.example/", "pos.venue.example",
        R.string.app_pos, R.drawable.ic_app_pos, R.drawable.ic_app_pos_grey),
    BACKOFFICE("backoffice", "https://company.venue.example/", "company.venue.example",
        R.string.app_backoffice, R.drawable.ic_app_backoffice, R.drawable.ic_app_backoffice_grey),
    MENU("menu", "https://menu.venue.example/", "menu.venue.example",
        R.string.app_menu, R.drawable.ic_app_menu, R.drawable.ic_app_menu_grey);

    companion object {
        /**
         * A null or unknown id falls back to POS.
         */
        fun of(id: String?): HubApp = entries.firstOrNull { it.id == id } ?: POS
        fun isAllowedHost(host: String?): Boolean {
            val h = host?.lowercase() ?: return false
            // Case-insensitive, exact or dotted-subdomain match: "a.pos.venue.example" passes,
            // "xpos.venue.example" does not; a null host is refused.
            return entries.any { h == it.host || h.endsWith(".${it.host}") }
        }
    }
}
