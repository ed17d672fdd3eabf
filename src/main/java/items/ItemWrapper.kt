/*
 * Gives feeditems.ContentItem a second name in this package, with its type parameter unchanged.
 */
package items

typealias ItemWrapper<T> = feeditems.ContentItem<T>
