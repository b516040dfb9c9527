/**
 * Holds one loaded object together with an integer tag, using the same type codes that
 * ResourceHeader.createEntry handles. The constructor overload picked by the argument's static
 * type sets the tag. The as accessors cast without checking the tag, so callers should test tag
 * first; a wrong accessor throws ClassCastException.
 */
public final class TaggedRef
{
    public final int tag;

    private final Object value;

    private TaggedRef(int tag, Object value)
    {
        super();

        this.tag = tag;
        this.value = value;
    }


    public TaggedRef(ItemList items)
    {
        this(3, items);
    }

    public TaggedRef(MapData data)
    {
        this(5, data);
    }

    public TaggedRef(TileMap tileMap)
    {
        this(6, tileMap);
    }

    public TaggedRef(TileLayer layer)
    {
        this(7, layer);
    }

    public TaggedRef(ResourceTable resources)
    {
        this(8, resources);
    }

    public TaggedRef(TileMap2 tileMap)
    {
        this(9, tileMap);
    }

    public TaggedRef(ElementList list)
    {
        this(10, list);
    }

    public TaggedRef(Frame frame)
    {
        this(11, frame);
    }

    public final ItemList asItemList()
    {
        return (ItemList)this.value;
    }

    public final MapData asMapData()
    {
        return (MapData)this.value;
    }

    public final TileMap asTileMap()
    {
        return (TileMap)this.value;
    }

    public final TileLayer asTileLayer()
    {
        return (TileLayer)this.value;
    }

    public final ResourceTable asResourceTable()
    {
        return (ResourceTable)this.value;
    }

    public final TileMap2 asTileMap2()
    {
        return (TileMap2)this.value;
    }

    public final ElementList asElementList()
    {
        return (ElementList)this.value;
    }
}
