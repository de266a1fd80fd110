/*
 * Builds object trees from XML. It walks a parser to the element a tag path names, then either
 * creates that element or merges its children into a given container, and recursively creates
 * every child element and hands it to its parent's addItem. Each object comes from the optional
 * Factory first; otherwise it comes from a class named by the tag, loaded with the context's class
 * loader and built through the first public constructor found, which is cached per tag name.
 * Containers get onFinishInflate after their last child.
 */
package com.intel.android.inflater;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Xml;
import android.view.InflateException;

import com.intel.android.log.Logger;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The customized Inflater to (1) support multi-level tags (2) provide a "creation" hook
 */
public class Inflater<T, P extends Inflater.ItemContainer<T>>
{
	private static final String	TAG	= "Inflater";

	private static final String	TAG_MERGE = "merge";

	/**
	 * Constructor cache keyed by the name as passed to createItem, before any default package is
	 * prefixed.
	 */
	private final HashMap<String, Constructor<? extends T>>	mConstructorMap	= new HashMap<String, Constructor<? extends T>>();

	private final Context									mContext;

	private String											mDefaultPackage;

	private Factory<T>										mFactory;

	public Inflater(final Context context)
	{
		this(context, null, null);
	}

	public Inflater(final Context context, final Factory<T> factory)
	{
		this(context, null, factory);
	}

	public Inflater(final Context context, final String defaultPackage)
	{
		this(context, defaultPackage, null);
	}

	public Inflater(final Context context, final String defaultPackage, final Factory<T> factory)
	{
		super();

		this.mContext = context;
		this.mDefaultPackage = defaultPackage;
		this.mFactory = factory;
	}

	private T createItem(final String name, final String defaultPackage, final AttributeSet attrs)
			throws ClassNotFoundException, IllegalAccessException,
				InstantiationException, NoSuchMethodException,
				InvocationTargetException
	{
		Constructor<? extends T> creator = this.mConstructorMap.get(name);

		if (null == creator)
		{
			String className = name;

			if (null != defaultPackage)
			{
				className = defaultPackage + '.' + className;
			}

			ClassLoader loader = this.mContext.getClassLoader();
			Class<? extends T> clazz = (Class<? extends T>) loader.loadClass(className);

			creator = this.getConstructor(clazz);

			this.mConstructorMap.put(name, creator);
		}

		return this.newInstance(creator, attrs);
	}

	/**
	 * Tries public constructors (Context, AttributeSet), then (Context), then none; each miss is
	 * logged at debug level and only the last miss throws NoSuchMethodException.
	 */
	private Constructor<? extends T> getConstructor(final Class<? extends T> clazz) throws NoSuchMethodException
	{
		Constructor<? extends T> constructor = null;

		try
		{
			constructor = clazz.getConstructor(Context.class, AttributeSet.class);
		}
		catch (final Exception e)
		{
			Logger.debug(Inflater.TAG, "getConstructor(Context, AttributeSet)", e);

			try
			{
				constructor = clazz.getConstructor(Context.class);
			}
			catch (final Exception e2)
			{
				Logger.debug(Inflater.TAG, "getConstructor(Context)", e2);

				constructor = clazz.getConstructor();
			}
		}

		return constructor;
	}

	/**
	 * Chooses arguments by parameter count to match the shapes getConstructor returns: one gets
	 * the context, two get context and attrs, and any other count gets none.
	 */
	private T newInstance(final Constructor<? extends T> ctor, final AttributeSet attrs) throws IllegalAccessException, InstantiationException, InvocationTargetException
	{
		Object instance = null;

		switch (ctor.getParameterTypes().length)
		{
			case 1:
				instance = ctor.newInstance(this.mContext);
				break;
			case 2:
				instance = ctor.newInstance(this.mContext, attrs);
				break;
			default:
				instance = ctor.newInstance();
		}

		return (T) instance;
	}

	protected T createItemFromNode(final XmlPullParser parser, final AttributeSet attrs)
			throws IOException, ClassNotFoundException,
				IllegalAccessException, InstantiationException,
				NoSuchMethodException, InvocationTargetException,
				XmlPullParserException
	{
		// Try to load the a item based on the tag name

		final T result = this.createItemFromTag(parser.getName(), attrs);

		// Consumes the element's whole subtree, leaving the parser on its end tag.
		this.rInflate(parser, result, attrs);

		return result;
	}

	protected final T createItemFromTag(final String name, final AttributeSet attrs)
			throws ClassNotFoundException,
				IllegalAccessException, InstantiationException,
				NoSuchMethodException, InvocationTargetException
	{
		try
		{
			T item = null;

			if (null != this.mFactory)
			{
				item = this.mFactory.onCreateItem(name, this.mContext, attrs);
			}

			if (null == item)
			{
				// A dotless name such as Foo gets the default package prefix (com.x.Foo when it is
				// com.x); a dotted name is taken as a full class name.
				if (-1 == name.indexOf('.'))
				{
					item = this.createItem(name, this.mDefaultPackage, attrs);
				}
				else
				{
					item = this.createItem(name, null, attrs);
				}

			}

			return item;
		}
		catch (final Exception e)
		{
			if (Logger.isLoggable(Inflater.TAG, Log.WARN))
			{
				Logger.warn(Inflater.TAG, "createItemFromTag(" + name + ")", e);
			}

			throw e;
		}
	}

	public Context getContext()
	{
		return this.mContext;
	}

	public T inflate(final int resource, final P items, final boolean root, final String... tagPath)
			throws IOException, ClassNotFoundException,
				IllegalAccessException, InstantiationException,
				NoSuchMethodException, InvocationTargetException,
				XmlPullParserException
	{
		final XmlResourceParser parser = this.getContext().getResources().getXml(resource);

		try
		{
			return this.inflate(parser, items, root, tagPath);
		}
		finally
		{
			parser.close();
		}
	}

	/**
	 * Advances to the element the path names, matching one entry per nesting level from the root.
	 * Example with path {a, b}: root a at depth 1 matches entry 0 and depth becomes 2; child c at
	 * depth 2 fails and its children at depth 3 are skipped; the next child b matches entry 1 and
	 * depth becomes 3, past the path length, so b is selected. An empty path selects the root; if
	 * nothing matches, items is returned.
	 */
	public T inflate(final XmlPullParser parser, final P items, final boolean root, final String... tagPath)
			throws IOException, ClassNotFoundException,
				IllegalAccessException, InstantiationException,
				NoSuchMethodException, InvocationTargetException,
				XmlPullParserException
	{
		int depth = 1;
		Object result = items;

		while (true)
		{
			final int type = parser.next();

			if (XmlResourceParser.END_DOCUMENT == type)
			{
				return (T) result;
			}

			if (XmlResourceParser.START_TAG != type)
			{
				continue;
			}

			final int current = parser.getDepth();

			if (current > depth)
			{
				continue;
			}

			// Returning to a shallower element restarts matching at that level, so a later sibling
			// can match the same entry.
			if (current < depth)
			{
				depth = current;
			}

			final String element = parser.getName();

			if ((0 == tagPath.length) || element.equals(tagPath[depth - 1]))
			{
				if (++depth > tagPath.length)
				{
					break;
				}
			}
		}

		final AttributeSet attrs = Xml.asAttributeSet(parser);
		final String element = parser.getName();

		// No item is made for the selected element here; its children go straight into items,
		// which therefore must be non-null.
		if (root || Inflater.TAG_MERGE.equals(element))
		{
			if (null == items)
			{
				throw new InflateException("<merge /> can be used only with a valid root");
			}
		}
		else
		{
			final T item = this.createItemFromTag(element, attrs);

			this.rInflate(parser, item, attrs);

			// With a container given, the new item goes into it and the container, not the item,
			// is returned.
			if (null != items)
			{
				items.addItem(item);
			}
			else
			{
				result = item;
			}

			return (T) result;
		}

		this.rInflate(parser, (T) result, attrs);
		return (T) result;
	}

	/**
	 * Creates each direct child of the current element and adds it to item, stopping at that
	 * element's end tag; deeper levels are handled by the recursive createItemFromNode. An element
	 * with children must yield an ItemContainer, or the cast throws ClassCastException.
	 */
	protected final void rInflate(final XmlPullParser parser, final T item, final AttributeSet attrs) throws IOException,
				ClassNotFoundException, IllegalAccessException,
				InstantiationException, NoSuchMethodException,
				InvocationTargetException, XmlPullParserException
	{
		final int parentDepth = parser.getDepth();

		while (true)
		{
			final int type = parser.next();

			if ((XmlResourceParser.END_DOCUMENT == type) ||
					((XmlResourceParser.END_TAG == type) && (parser.getDepth() <= parentDepth)))
			{
				break;
			}

			if (XmlResourceParser.START_TAG == type)
			{
				((ItemContainer<T>) item).addItem(this.createItemFromNode(parser, attrs));
			}
		}

		// Called after the last child is added; items that are not containers get no callback.
		if (item instanceof ItemContainer)
		{
			((ItemContainer<T>) item).onFinishInflate();
		}
	}

	/**
	 * Creates the item that the attribute tag of the element tagPath selects names (a class name,
	 * built as a tag is, with the element's attributes), e.g. the helper of a component:
	 * &lt;component&gt;&lt;a.Component helper="a.Helper" /&gt;. Returns null if the element or
	 * its attribute is missing.
	 */
	public static Object inflate(final Context context, final int resource, final String tag, final String[] tagPath)
			throws IOException, ClassNotFoundException,
				IllegalAccessException, InstantiationException,
				NoSuchMethodException, InvocationTargetException,
				XmlPullParserException
	{
		final Inflater<Object, ItemContainer<Object>> inflater = new Inflater<Object, ItemContainer<Object>>(context);
		final Object[] found = new Object[1];
		inflater.setFactory(new Factory<Object>()
		{
			private boolean	mDone;

			@Override
			public Object onCreateItem(final String name, final Context ctx, final AttributeSet attrs)
			{
				// Only the first element seen, the one the path selects, reads the attribute; its
				// descendants just get placeholders.
				if (!this.mDone)
				{
					this.mDone = true;
					final String className = attrs.getAttributeValue(null, tag);
					try
					{
						// The value is loaded as a full class name through the same constructor
						// rules and cache as a tag; a missing attribute leaves null.
						found[0] = (null == className) ? null : inflater.createItem(className, null, attrs);
					}
					catch (final Exception e)
					{
						throw new InflateException(className, e);
					}
				}
				// the element itself is not created
				return new ItemContainer<Object>()
				{
					@Override
					public void addItem(final Object item)
					{
					}

					@Override
					public void onFinishInflate()
					{
					}
				};
			}
		});
		// With no container and root false, a selected merge element throws InflateException, and
		// a path matching nothing leaves found[0] null.
		inflater.inflate(resource, null, false, tagPath);

		return found[0];
	}

	/**
	 * Names already in the constructor cache keep the class found under the earlier package.
	 */
	public void setDefaultPackage(final String packageName)
	{
		this.mDefaultPackage = packageName;
	}

	public void setFactory(final Factory<T> factory)
	{
		this.mFactory = factory;
	}

	/**
	 * Interface for adding implementation of creating the generic and customized item
	 */
	public interface Factory<T>
	{
		/**
		 * The callback of creation the child item
		 *
		 * @return The child item. null will make the inflater try to
		 *         create the item, otherwise, the return item is added
		 *         to the parent.
		 */
		public T onCreateItem(String name, Context context, AttributeSet attrs);
	}

	/**
	 * The callback of adding the child item and completing the processing of inflating
	 */
	public interface ItemContainer<T>
	{
		/**
		 * Receives each child in document order, once the child's own subtree is built.
		 */
		public void addItem(T item);

		public void onFinishInflate();
	}

}
