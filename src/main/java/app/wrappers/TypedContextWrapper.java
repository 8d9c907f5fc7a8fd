/*
 * Abstract base that joins BaseListFragment and TypedContract under one shared type parameter T.
 */
package app.wrappers;

import v4.BaseListFragment;
import v4.TypedContract;

public abstract class TypedContextWrapper<T> extends BaseListFragment<T> implements TypedContract<T> {}
